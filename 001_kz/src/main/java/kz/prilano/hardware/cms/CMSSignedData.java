/*
 * Parses a CMS ContentInfo, or wraps one already built, and exposes the SignedData inside it: the
 * DER encoding, the encapsulated content, the embedded certificates as a CertStore, and the signer
 * entries. Both constructors unwrap the SignedData once and keep it beside the ContentInfo, so no
 * getter parses anything again. Pkcs7Data parses incoming blobs through the public constructor.
 * CMSSignedDataGenerator returns its output through the package constructor.
 */
package kz.prilano.hardware.cms;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import kz.prilano.hardware.asn1.ASN1InputStream;
import kz.prilano.hardware.asn1.ASN1OctetString;
import kz.prilano.hardware.asn1.DEREncodable;
import kz.prilano.hardware.asn1.cms.ContentInfo;
import kz.prilano.hardware.asn1.cms.SignedData;
import kz.prilano.hardware.asn1.cms.SignerInfo;

/**
 * Подписанные данные CMS (PKCS#7 SignedData)
 */
public class CMSSignedData {
    private ContentInfo contentInfo;
    private SignedData signedData;

    public CMSSignedData(byte[] encoded) throws IOException {
        ASN1InputStream in = new ASN1InputStream(encoded);
        try {
            // Only the first top-level object is read. The stream is closed in the finally block
            // even when reading or conversion fails.
            this.contentInfo = ContentInfo.getInstance(in.readObject());
        } finally {
            in.close();
        }
        // The SignedData is unwrapped once here so that every getter shares the parsed structure.
        this.signedData = SignedData.getInstance(contentInfo.getContent());
    }

    /**
     * Package-private so the generator can wrap a ContentInfo built in memory without encoding it
     * and parsing it back.
     */
    CMSSignedData(ContentInfo contentInfo) {
        this.contentInfo = contentInfo;
        this.signedData = SignedData.getInstance(contentInfo.getContent());
    }

    public byte[] getEncoded() {
        // Encoded from the held structure, not copied from the array given to the constructor.
        return contentInfo.getDEREncoded();
    }

    /**
     * Вложенное содержимое или null для отделенной подписи
     */
    public byte[] getSignedContentBytes() {
        DEREncodable content = signedData.getEncapContentInfo().getContent();
        // A detached signature has no eContent, so null comes back. Embedded content must be an
        // OCTET STRING, and its raw octets are returned.
        return content == null ? null : ASN1OctetString.getInstance(content).getOctets();
    }

    /**
     * Хранилище сертификатов из подписи
     *
     * type - тип CertStore ("Collection")
     * provider - не используется
     */
    public CertStore getCertificatesAndCRLs(String type, String provider) throws Exception {
        // When the certificates field is absent the list stays empty, so an empty store is still
        // returned instead of null.
        List<X509Certificate> certs = new ArrayList<X509Certificate>();
        if (signedData.getCertificates() != null) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Enumeration e = signedData.getCertificates().getObjects();
            while (e.hasMoreElements()) {
                // Each ASN.1 certificate is re-encoded to DER so the JDK X.509 factory can parse
                // it.
                byte[] der = ((DEREncodable) e.nextElement()).getDERObject().getDEREncoded();
                certs.add((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der)));
            }
        }
        return CertStore.getInstance(type, new CollectionCertStoreParameters(certs));
    }

    public SignerInformationStore getSignerInfos() {
        List<SignerInformation> signers = new ArrayList<SignerInformation>();
        Enumeration e = signedData.getSignerInfos().getObjects();
        while (e.hasMoreElements()) {
            // Signers are wrapped in the order in which the SET enumerates them.
            signers.add(new SignerInformation(SignerInfo.getInstance(e.nextElement())));
        }
        return new SignerInformationStore(signers);
    }
}
