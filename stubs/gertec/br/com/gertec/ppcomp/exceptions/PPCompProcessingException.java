/*
 * Stand-in for PPCompProcessingException of the Gertec PPComp SDK: the polled operation is still
 * running (PPComp status 1).
 */
package br.com.gertec.ppcomp.exceptions;

import br.com.gertec.ppcomp.PPCompException;

public class PPCompProcessingException extends PPCompException {
    public PPCompProcessingException() {
        super(1);
    }
}
