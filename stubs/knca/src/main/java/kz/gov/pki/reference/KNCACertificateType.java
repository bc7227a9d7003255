/*
 * Stand-in for NCA's provider utilities (stubs/knca, see README): the kinds of KNCA certificates.
 */
package kz.gov.pki.reference;

public enum KNCACertificateType {
    SIGN,
    AUTHENTICATION
}
