/*
 * Stand-in for NCA's provider utilities (stubs/knca, see README): a PKCS#10 request, Base64 DER, signed with
 * the algorithm of the given OID by the Kalkan provider.
 */
package kz.gov.pki.provider.utils;

import java.security.PrivateKey;
import java.security.PublicKey;

import kz.gov.pki.kalkan.asn1.ASN1Set;
import kz.gov.pki.kalkan.asn1.x509.X509Name;
import kz.gov.pki.kalkan.jce.PKCS10CertificationRequest;
import kz.gov.pki.kalkan.jce.provider.KalkanProvider;
import kz.gov.pki.kalkan.util.encoders.Base64;

public class CSRUtil {

    public static String genPKCS10CertificationRequest(String signatureAlgorithmId, X509Name subjectDN, PublicKey publicKey,
            ASN1Set attributes, PrivateKey privateKey) throws Exception {
        PKCS10CertificationRequest request = new PKCS10CertificationRequest(signatureAlgorithmId, subjectDN, publicKey, attributes,
                privateKey, KalkanProvider.PROVIDER_NAME);
        return new String(Base64.encode(request.getEncoded()));
    }
}
