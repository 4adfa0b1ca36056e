/*
 * Stand-in for PPCompNotifyException of the Gertec PPComp SDK: the polled operation has a message
 * for the cardholder (PPComp status 2).
 */
package br.com.gertec.ppcomp.exceptions;

import br.com.gertec.ppcomp.PPCompException;

public class PPCompNotifyException extends PPCompException {
    private final String msgNotify;

    public PPCompNotifyException(String msgNotify) {
        super(2);
        this.msgNotify = msgNotify;
    }

    public String getMsgNotify() {
        return msgNotify;
    }
}
