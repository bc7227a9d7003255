/*
 * Stand-in for the KNCA applet library (stubs/knca, see README): the applet's error codes.
 */
package kz.gov.pki.knca.applet.exception;

public enum AECodes {
    NONE,
    COMMON,
    UNKNOWN_STORAGE,
    UNKNOWN_CERTIFICATE_TYPE,
    PRIVILEGED_ACTION_EXCEPTION,
    LOAD_KEYSTORE_ERROR,
    EMPTY_KEY_LIST,
    EMPTY_TOKEN_LIST,
    SIGN_ERROR
}
