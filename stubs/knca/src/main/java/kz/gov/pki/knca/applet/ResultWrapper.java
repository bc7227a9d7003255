/*
 * Stand-in for the KNCA applet library (stubs/knca, see README): the answer of an applet call, a result and
 * an error code (NONE on success).
 */
package kz.gov.pki.knca.applet;

import kz.gov.pki.knca.applet.exception.AECodes;

public class ResultWrapper {

    private Object result = "";
    private final String errorCode;

    public ResultWrapper() {
        this(AECodes.NONE.toString());
    }

    public ResultWrapper(String errorCode) {
        this.errorCode = errorCode;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
