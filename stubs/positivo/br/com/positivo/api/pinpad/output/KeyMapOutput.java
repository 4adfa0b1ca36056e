/*
 * Stand-in for the Positivo SDK's KeyMapOutput: one key slot loaded in the pinpad and its kinds.
 * Written from the calls in PPAbecsLib and IPinpadCallbackImpl.
 */
package br.com.positivo.api.pinpad.output;

import br.com.positivo.api.ReturnCodes;

public class KeyMapOutput {
    public static final int MK_PIN = 1, MK_DATA = 2, DUKPT_PIN = 4, DUKPT_DATA = 8;

    private final ReturnCodes returnCode;
    private final int keyIndex;
    private final int kinds;

    public KeyMapOutput(ReturnCodes returnCode, int keyIndex, int kinds) {
        this.returnCode = returnCode;
        this.keyIndex = keyIndex;
        this.kinds = kinds;
    }

    public ReturnCodes getReturnCode() { return returnCode; }
    public int getKeyIndex() { return keyIndex; }
    public boolean isMK_3DES_PIN() { return (kinds & MK_PIN) != 0; }
    public boolean isMK_3DES_DATA() { return (kinds & MK_DATA) != 0; }
    public boolean isDUKPT_3DES_PIN() { return (kinds & DUKPT_PIN) != 0; }
    public boolean isDUKPT_3DES_DATA() { return (kinds & DUKPT_DATA) != 0; }
}
