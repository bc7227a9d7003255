/*
 * Stand-in for NCA's provider utilities (stubs/knca, see README): builds a certificate's chain up to one of
 * the given CA certificates (a trust anchor need not be self-signed), each link checked by its signature.
 */
package kz.gov.pki.provider.utils;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.exception.ProviderUtilExceptionCode;

public class PKIXUtil {

    private final X509Certificate cert;
    private final List<X509Certificate> caCerts;
    private boolean expiredAllowed = false;
    private List<X509Certificate> chain;

    public PKIXUtil(X509Certificate cert, List<X509Certificate> caCerts) {
        this.cert = cert;
        this.caCerts = caCerts;
    }

    public PKIXUtil allowExpired() {
        expiredAllowed = true;
        return this;
    }

    public void validate() throws ProviderUtilException {
        List<X509Certificate> result = new ArrayList<X509Certificate>();
        X509Certificate current = cert;
        while (true) {
            if (!expiredAllowed) {
                try {
                    current.checkValidity();
                } catch (Exception e) {
                    throw new ProviderUtilException(ProviderUtilExceptionCode.CERTIFICATE_EXPIRED, e.getMessage());
                }
            }
            result.add(current);
            boolean selfSigned = current.getIssuerX500Principal().equals(current.getSubjectX500Principal());
            if (caCerts.contains(current)) {
                break;
            }
            X509Certificate issuer = selfSigned ? null : findIssuer(current);
            if (issuer == null || result.size() > 10) {
                throw new ProviderUtilException(ProviderUtilExceptionCode.CERTIFICATE_CHAIN_NOT_FOUND,
                        "Не найден сертификат издателя для " + current.getSubjectX500Principal());
            }
            current = issuer;
        }
        chain = result;
    }

    private X509Certificate findIssuer(X509Certificate c) {
        for (X509Certificate ca : caCerts) {
            if (ca.getSubjectX500Principal().equals(c.getIssuerX500Principal())) {
                try {
                    c.verify(ca.getPublicKey());
                    return ca;
                } catch (Exception e) {
                    // another CA of the same name
                }
            }
        }
        return null;
    }

    public List<X509Certificate> getCertificateChain() {
        return chain;
    }
}
