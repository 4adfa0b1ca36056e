package br.com.positivo.api.pinpad.output;

/**
 * Stand-in for the Positivo SDK's KsnDataOutput: the KSN (hex) of a DUKPT key, empty if none.
 */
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
