/*
 * Stand-in for the Positivo SDK's FinishChipInput: the host's answer, handed to the card.
 * Written from the calls in PPAbecsLib and IPinpadCallbackImpl.
 */
package br.com.positivo.api.pinpad.input;

import java.util.List;

public class FinishChipInput {
    public enum CommResult { HOST_TRANSACTION_APPROVED, HOST_TRANSACTION_DENIED, HOST_COMM_FAILED }

    public CommResult commResult;
    public String arc, issuerData;
    public List<String> tagsEmv;

    public void setCommResult(CommResult commResult) { this.commResult = commResult; }
    public void setAuthorizationResponseCode(String arc) { this.arc = arc; }
    public void setIssuerData(String issuerData) { this.issuerData = issuerData; }
    public void setTagsEmv(List<String> tagsEmv) { this.tagsEmv = tagsEmv; }
    public void setTimeout(int timeout) { }
}
