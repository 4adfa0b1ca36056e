/*
 * Stand-in for the Positivo SDK's EncryptDataOutput: encrypted data (hex) and, for DUKPT, the KSN.
 * Written from the calls in PPAbecsLib and IPinpadCallbackImpl.
 */
package br.com.positivo.api.pinpad.output;

import br.com.positivo.api.ReturnCodes;

public class EncryptDataOutput {
    private final ReturnCodes returnCode;
    private final String dataOut;
    private final String keySerialNumber;

    public EncryptDataOutput(ReturnCodes returnCode, String dataOut, String keySerialNumber) {
        this.returnCode = returnCode;
        this.dataOut = dataOut;
        this.keySerialNumber = keySerialNumber;
    }

    public ReturnCodes getReturnCode() { return returnCode; }
    public String getDataOut() { return dataOut; }
    public String getKeySerialNumber() { return keySerialNumber; }
}
