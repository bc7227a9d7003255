/*
 * Builds the attribute set that puts a certificate template name into a PKCS#10 request. One
 * non-critical extension carrying the template DN is wrapped in an extensionRequest attribute, and
 * that attribute is wrapped in a set.
 */
package kz.prilano.hardware.asn1.cms;

import java.util.Vector;

import kz.prilano.hardware.asn1.ASN1ObjectIdentifier;
import kz.prilano.hardware.asn1.ASN1Set;
import kz.prilano.hardware.asn1.DEROctetString;
import kz.prilano.hardware.asn1.DERSet;
import kz.prilano.hardware.asn1.pkcs.PKCSObjectIdentifiers;
import kz.prilano.hardware.asn1.x509.X509Extension;
import kz.prilano.hardware.asn1.x509.X509Extensions;
import kz.prilano.hardware.asn1.x509.X509Name;

/**
 * Шаблон сертификата для запроса PKCS#10: атрибут extensionRequest с расширением шаблона сертификата
 */
public class MSTemplate {
    /** Расширение "имя шаблона сертификата" */
    public static final ASN1ObjectIdentifier certificateTemplateName = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.20.2");

    /**
     * Атрибуты запроса с шаблоном
     *
     * templateDn - имя шаблона (X.500)
     */
    public static ASN1Set getASN1Template(String templateDn) {
        // The two vectors are parallel: the OID at each index names the extension at the same
        // index.
        Vector<ASN1ObjectIdentifier> oids = new Vector<ASN1ObjectIdentifier>();
        Vector<X509Extension> values = new Vector<X509Extension>();
        oids.add(certificateTemplateName);
        // The extension value is the DER encoding of the X.500 name inside an octet string; false
        // marks the extension non-critical.
        values.add(new X509Extension(false, new DEROctetString(new X509Name(templateDn))));

        Attribute attribute = new Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
                new DERSet(new X509Extensions(oids, values)));
        // The outer set holds the single attribute and is returned as the request's attributes.
        return new DERSet(attribute);
    }
}
