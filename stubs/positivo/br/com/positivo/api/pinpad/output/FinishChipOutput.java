/*
 * Stand-in for the Positivo SDK's FinishChipOutput: whether the card approved, and the EMV data.
 * Written from the calls in PPAbecsLib and IPinpadCallbackImpl.
 */
package br.com.positivo.api.pinpad.output;

import br.com.positivo.api.ReturnCodes;

public class FinishChipOutput {
    private final ReturnCodes returnCode;
    private final boolean processEMVResult;
    private final String emvData;

    public FinishChipOutput(ReturnCodes returnCode, boolean processEMVResult, String emvData) {
        this.returnCode = returnCode;
        this.processEMVResult = processEMVResult;
        this.emvData = emvData;
    }

    public ReturnCodes getReturnCode() { return returnCode; }
    public boolean isProcessEMVResult() { return processEMVResult; }
    public String getEMVData() { return emvData; }
    /** The card here runs no issuer scripts. */
    public String getIssuerScriptsResult() { return null; }
}
