/*
 * Stand-in for PPCompException of the Gertec PPComp SDK (br.com.gertec.ppcomp): an error of the
 * pinpad, carrying its PPComp status code. Written from the calls in PPCompLib.
 */
package br.com.gertec.ppcomp;

public class PPCompException extends Exception {
    private final int errorCode;

    public PPCompException(int errorCode) {
        super("PPComp error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
