/*
 * Stand-in for the Positivo SDK's GoOnChipInput: cardholder verification and risk analysis of the
 * chip card read by getCard.
 * Written from the calls in PPAbecsLib and IPinpadCallbackImpl.
 */
package br.com.positivo.api.pinpad.input;

import java.util.List;

public class GoOnChipInput {
    public int transactionType, transactionCurrency, keyIndex, timeout;
    public long transactionAmount, cashbackAmount, terminalFloorLimit;
    public boolean forceOnline;
    public GetPINInput.Algorithm algorithm;
    public String displayMsg;
    public List<String> listTagsEMV;

    public void setTransactionType(int transactionType) { this.transactionType = transactionType; }
    public void setTransactionAmount(long transactionAmount) { this.transactionAmount = transactionAmount; }
    public void setCashbackAmount(long cashbackAmount) { this.cashbackAmount = cashbackAmount; }
    public void setTransactionCurrency(int transactionCurrency) { this.transactionCurrency = transactionCurrency; }
    public void setPanOnExceptionList(boolean panOnExceptionList) { }
    public void setForceOnline(boolean forceOnline) { this.forceOnline = forceOnline; }
    public void setAllowBypass(boolean allowBypass) { }
    public void setAlgorithm(GetPINInput.Algorithm algorithm) { this.algorithm = algorithm; }
    public void setWorkingKey(String workingKey) { }
    public void setKeyIndex(int keyIndex) { this.keyIndex = keyIndex; }
    public void setDisplayMsg(String displayMsg) { this.displayMsg = displayMsg; }
    public void setTerminalFloorLimit(long terminalFloorLimit) { this.terminalFloorLimit = terminalFloorLimit; }
    public void setTargetPercentage(int targetPercentage) { }
    public void setThresholdValue(long thresholdValue) { }
    public void setMaxTargetPercentage(int maxTargetPercentage) { }
    public void setListTagsEMV(List<String> listTagsEMV) { this.listTagsEMV = listTagsEMV; }
    public void setTimeout(int timeout) { this.timeout = timeout; }
}
