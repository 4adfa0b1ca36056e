/*
 * Stand-in for the Positivo SDK's GetCardOutput: the card read and, for a chip card, the table
 * entries (acquirer and index, 4 digits each) of the application chosen and its EMV data.
 * Written from the calls in PPAbecsLib and IPinpadCallbackImpl.
 */
package br.com.positivo.api.pinpad.output;

import br.com.positivo.api.ReturnCodes;
import br.com.positivo.api.pinpad.card.Card;

public class GetCardOutput {
    private final ReturnCodes returnCode;
    private final Card card;
    private final String acqIndexList;
    private final int cardAppType;
    private final String emvData;

    public GetCardOutput(ReturnCodes returnCode, Card card, String acqIndexList, int cardAppType, String emvData) {
        this.returnCode = returnCode;
        this.card = card;
        this.acqIndexList = acqIndexList;
        this.cardAppType = cardAppType;
        this.emvData = emvData;
    }

    public ReturnCodes getReturnCode() { return returnCode; }
    public Card getCard() { return card; }
    /** 0: the chip answered (or there is no chip). */
    public int getIccStat() { return 0; }
    public String getAcqIndexList() { return acqIndexList; }
    public int getCardAppType() { return cardAppType; }
    public String getEMVData() { return emvData; }
    /** 0: a card (not a phone) was tapped. */
    public int getDevType() { return 0; }
}
