/*
 * Stand-in for the Positivo SDK's ReturnCodes: the result of a pinpad call. getValue() is the
 * ABECS status number, except ERRKEY, which has a number of its own.
 * Written from the calls in PPAbecsLib and IPinpadCallbackImpl.
 */
package br.com.positivo.api;

public enum ReturnCodes {
    OK(0), INVPARM(11), TIMEOUT(12), CANCEL(13), EXECERR(40), ERRKEY(-3);

    private final int value;

    ReturnCodes(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
