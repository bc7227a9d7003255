/*
 * Stand-in for NCA's provider utilities (stubs/knca, see README): a private key with its certificate chain
 * (the signer's certificate first).
 */
package kz.gov.pki.provider.utils.model;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

public class SigningEntity {

    private final PrivateKey key;
    private final List<X509Certificate> certificateChain;

    public SigningEntity(PrivateKey key, List<X509Certificate> certificateChain) {
        this.key = key;
        this.certificateChain = certificateChain;
    }

    public PrivateKey getKey() {
        return key;
    }

    public X509Certificate getCertificate() {
        return certificateChain.get(0);
    }

    public List<X509Certificate> getCertificateChain() {
        return certificateChain;
    }
}
