/*
 * Stand-in for NCA's provider utilities (stubs/knca, see README): the failure codes of KeyStoreUtil's work.
 */
package kz.gov.pki.provider.exception;

public enum ProviderUtilExceptionCode {
    UNKNOWN_STORAGE,
    UNKNOWN_STORAGE_FOR_THE_CURRENT_OPERATION,
    UNKNOWN_ALGORITHM,
    UNKNOWN_KNCA_CERTIFICATE_TYPE,
    KZIDCARD_EMPTY_ALIAS,
    INCORRECT_SUBJECTDN_VALUE,
    WRONG_PASSWORD_PATTERN,
    WRONG_KEYSTORE_PASSWORD,
    KEYSTORE_FILE_NOT_FOUND,
    CHANGE_PASSWORD_CONSTRAINT,
    CERTIFICATE_CHAIN_NOT_FOUND,
    CERTIFICATE_EXPIRED
}
