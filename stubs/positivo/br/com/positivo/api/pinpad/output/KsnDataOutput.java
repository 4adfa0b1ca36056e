/*
 * Stand-in for the Positivo SDK's KsnDataOutput: the KSN (hex) of a DUKPT key, empty if none.
 * Written from the calls in PPAbecsLib and IPinpadCallbackImpl.
 */
package br.com.positivo.api.pinpad.output;

public class KsnDataOutput {
    private final String data;

    public KsnDataOutput(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }

    @Override
    public String toString() {
        return "KsnDataOutput[" + data + "]";
    }
}
