/*
 * Stand-in for the Positivo SDK's GetPINOutput: the PIN block (hex) and, for DUKPT, the KSN.
 * Written from the calls in PPAbecsLib and IPinpadCallbackImpl.
 */
package br.com.positivo.api.pinpad.output;

import br.com.positivo.api.ReturnCodes;

public class GetPINOutput {
    private final ReturnCodes returnCode;
    private final String pinBlock;
    private final String keySerialNumber;

    public GetPINOutput(ReturnCodes returnCode, String pinBlock, String keySerialNumber) {
        this.returnCode = returnCode;
        this.pinBlock = pinBlock;
        this.keySerialNumber = keySerialNumber;
    }

    public ReturnCodes getReturnCode() { return returnCode; }
    public String getPinBlock() { return pinBlock; }
    public String getKeySerialNumber() { return keySerialNumber; }
}
