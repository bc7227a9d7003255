/*
 * Stand-in for NCA's provider utilities (stubs/knca, see README): a key of a key store, its algorithm and its
 * certificate (null while it has none).
 */
package kz.gov.pki.reference;

import java.security.cert.X509Certificate;

public class KeyStoreEntry {

    private final String alias;
    private final String algorithm;
    private final X509Certificate certificate;

    public KeyStoreEntry(String alias, String algorithm, X509Certificate certificate) {
        this.alias = alias;
        this.algorithm = algorithm;
        this.certificate = certificate;
    }

    public String getAlias() {
        return alias;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }
}
