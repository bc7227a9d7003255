/*
 * Stand-in for NCA's provider utilities (stubs/knca, see README): a failure with its code.
 */
package kz.gov.pki.provider.exception;

public class ProviderUtilException extends Exception {

    private final ProviderUtilExceptionCode code;

    public ProviderUtilException(ProviderUtilExceptionCode code) {
        this(code, code.toString());
    }

    public ProviderUtilException(ProviderUtilExceptionCode code, String message) {
        super(message);
        this.code = code;
    }

    public ProviderUtilExceptionCode getCode() {
        return code;
    }
}
