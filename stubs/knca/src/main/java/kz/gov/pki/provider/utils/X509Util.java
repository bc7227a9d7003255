/*
 * Stand-in for NCA's provider utilities (stubs/knca, see README): what a KNCA certificate says. Its kind
 * comes from its key usage: non-repudiation makes a signing certificate, digital signature with key
 * encipherment an authentication one.
 */
package kz.gov.pki.provider.utils;

import java.security.cert.X509Certificate;
import java.util.EnumSet;
import java.util.Set;
import java.util.Vector;

import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;
import kz.gov.pki.kalkan.asn1.x509.X509Name;
import kz.gov.pki.kalkan.util.KALKANUtils;
import kz.gov.pki.kalkan.util.encoders.Hex;
import kz.gov.pki.kalkan.x509.extension.X509ExtensionUtil;
import kz.gov.pki.kalkan.asn1.ASN1OctetString;
import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.exception.ProviderUtilExceptionCode;
import kz.gov.pki.reference.KNCACertificateType;

public class X509Util {

    public static Set<KNCACertificateType> getKNCACertificateType(X509Certificate cert) throws ProviderUtilException {
        Set<KNCACertificateType> types = EnumSet.noneOf(KNCACertificateType.class);
        boolean[] keyUsage = cert.getKeyUsage();
        if (keyUsage != null) {
            if (keyUsage[1]) {
                types.add(KNCACertificateType.SIGN);
            }
            if (keyUsage[0] && keyUsage[2]) {
                types.add(KNCACertificateType.AUTHENTICATION);
            }
        }
        if (types.isEmpty()) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.UNKNOWN_KNCA_CERTIFICATE_TYPE);
        }
        return types;
    }

    /** The subject key identifier in hex, or the key id of the public key when the certificate has none. */
    public static String getKeyId(X509Certificate cert) throws Exception {
        byte[] ski = cert.getExtensionValue("2.5.29.14");
        if (ski == null) {
            return KALKANUtils.getKeyIdFromPK(cert.getPublicKey());
        }
        return Hex.encodeStr(((ASN1OctetString) X509ExtensionUtil.fromExtensionValue(ski)).getOctets());
    }

    /** The index-th value of the RDN oid in name, null when there is none. */
    public static String getRdn(X509Name name, DERObjectIdentifier oid, int index) {
        Vector<?> values = name.getValues(oid);
        return index < values.size() ? (String) values.get(index) : null;
    }
}
