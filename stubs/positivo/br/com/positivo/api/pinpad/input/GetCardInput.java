/*
 * Stand-in for the Positivo SDK's GetCardInput: the transaction for which a card is read.
 * Written from the calls in PPAbecsLib and IPinpadCallbackImpl.
 */
package br.com.positivo.api.pinpad.input;

import java.util.Date;
import java.util.List;

public class GetCardInput {
    public String transactionType;
    public int acquirerId, cardAppType, transactionCurrency, timeout;
    public List<String> acqIndexList, listTagsEMV;
    public long transactionAmount, cashbackAmount;
    public Date transactionDate;
    public boolean contactlessEnabled;

    public void setTransactionType(String transactionType) { this.transactionType = transactionType; }
    public void setAcquirerId(int acquirerId) { this.acquirerId = acquirerId; }
    public void setCardAppType(int cardAppType) { this.cardAppType = cardAppType; }
    public void setAcqIndexList(List<String> acqIndexList) { this.acqIndexList = acqIndexList; }
    public void setTransactionAmount(long transactionAmount) { this.transactionAmount = transactionAmount; }
    public void setCashbackAmount(long cashbackAmount) { this.cashbackAmount = cashbackAmount; }
    public void setTransactionCurrency(int transactionCurrency) { this.transactionCurrency = transactionCurrency; }
    public void setTransactionDate(Date transactionDate) { this.transactionDate = transactionDate; }
    public void setContactlessEnabled(boolean contactlessEnabled) { this.contactlessEnabled = contactlessEnabled; }
    public void setPanMask(int panMask) { }
    public void setListTagsEMV(List<String> listTagsEMV) { this.listTagsEMV = listTagsEMV; }
    public void setTimeout(int timeout) { this.timeout = timeout; }
}
