/*
 * Stand-in for NCA's provider utilities (stubs/knca, see README): the owner data an ID card shows.
 */
package kz.gov.pki.reference;

public enum PublicPartInfo {
    IIN,
    LASTNAME,
    FIRSTNAME,
    MIDDLENAME
}
