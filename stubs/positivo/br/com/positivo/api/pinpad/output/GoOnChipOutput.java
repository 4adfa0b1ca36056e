/*
 * Stand-in for the Positivo SDK's GoOnChipOutput: the card's decision, how the cardholder was
 * verified, the PIN block (hex, online PIN) and the EMV data.
 * Written from the calls in PPAbecsLib and IPinpadCallbackImpl.
 */
package br.com.positivo.api.pinpad.output;

import br.com.positivo.api.ReturnCodes;

public class GoOnChipOutput {
    public enum AnalysisDecision { APPROVED_OFFLINE, DENIED, ONLINE_APROVAL_REQUIRED }

    private final ReturnCodes returnCode;
    private final AnalysisDecision decision;
    private final boolean paperSignature;
    private final boolean offlinePin;
    private final String pinBlock;
    private final String keySerialNumber;
    private final String emvData;

    public GoOnChipOutput(ReturnCodes returnCode, AnalysisDecision decision, boolean paperSignature, boolean offlinePin,
                          String pinBlock, String keySerialNumber, String emvData) {
        this.returnCode = returnCode;
        this.decision = decision;
        this.paperSignature = paperSignature;
        this.offlinePin = offlinePin;
        this.pinBlock = pinBlock;
        this.keySerialNumber = keySerialNumber;
        this.emvData = emvData;
    }

    public ReturnCodes getReturnCode() { return returnCode; }
    public AnalysisDecision getDecision() { return decision; }
    public boolean isPaperSignature() { return paperSignature; }
    public boolean isOfflinePin() { return offlinePin; }
    public boolean isPinCapturedForOnlineVerification() { return pinBlock != null; }
    public boolean isMobCvm() { return false; }
    public String getPinBlock() { return pinBlock; }
    public String getKeySerialNumber() { return keySerialNumber; }
    public String getEMVData() { return emvData; }
}
