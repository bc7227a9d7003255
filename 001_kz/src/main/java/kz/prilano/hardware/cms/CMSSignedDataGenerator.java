/*
 * Builds a CMS SignedData in memory. Callers register certificates and signers (key, certificate,
 * digest OID, optional attribute tables), then call generate. Generate buffers the whole content,
 * and for each signer it builds the signed attributes, has the JCESignature sign their DER
 * encoding, and assembles a SignerInfo identified by issuer and serial number. The result is
 * wrapped in a signedData ContentInfo inside CMSSignedData. Registered certificates and signers
 * are never cleared, so they carry over into later generate calls. SignerInformation reuses
 * getDigest so that verification maps OIDs to digests the same way signing does.
 */
package kz.prilano.hardware.cms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kz.prilano.hardware.asn1.ASN1EncodableVector;
import kz.prilano.hardware.asn1.ASN1InputStream;
import kz.prilano.hardware.asn1.ASN1ObjectIdentifier;
import kz.prilano.hardware.asn1.ASN1Set;
import kz.prilano.hardware.asn1.DERBitString;
import kz.prilano.hardware.asn1.DERInteger;
import kz.prilano.hardware.asn1.DERNull;
import kz.prilano.hardware.asn1.DERObjectIdentifier;
import kz.prilano.hardware.asn1.DEROctetString;
import kz.prilano.hardware.asn1.DERSet;
import kz.prilano.hardware.asn1.cms.Attribute;
import kz.prilano.hardware.asn1.cms.AttributeTable;
import kz.prilano.hardware.asn1.cms.CMSAttributes;
import kz.prilano.hardware.asn1.cms.CMSObjectIdentifiers;
import kz.prilano.hardware.asn1.cms.ContentInfo;
import kz.prilano.hardware.asn1.cms.IssuerAndSerialNumber;
import kz.prilano.hardware.asn1.cms.SignedData;
import kz.prilano.hardware.asn1.cms.SignerIdentifier;
import kz.prilano.hardware.asn1.cms.SignerInfo;
import kz.prilano.hardware.asn1.cms.Time;
import kz.prilano.hardware.asn1.cryptopro.CryptoProObjectIdentifiers;
import kz.prilano.hardware.asn1.cryptopro.GammaObjectIndentifiers;
import kz.prilano.hardware.asn1.x509.AlgorithmIdentifier;
import kz.prilano.hardware.asn1.x509.X509CertificateStructure;
import kz.prilano.hardware.jce.JCEMessageDigest;
import kz.prilano.hardware.jce.JCEPrivateKey;
import kz.prilano.hardware.jce.JCESignature;

/**
 * Формирование подписанных данных CMS; подпись вырабатывает устройство через JCESignature
 */
public class CMSSignedDataGenerator {
    /** Хэш ГОСТ 34.311 */
    public static final String DIGEST_GOST3411G = GammaObjectIndentifiers.gost34311.getId();
    /** Хэш SHA-1 */
    public static final String DIGEST_SHA1 = "1.3.14.3.2.26";

    /**
     * Certificates are embedded in the output in the order they were added.
     */
    private List<X509Certificate> certificates = new ArrayList<X509Certificate>();
    /**
     * Each entry is a fixed-position array: key, certificate, digest OID, signed attributes,
     * unsigned attributes. Generate reads it by index, so the order must match addSigner.
     */
    private List<Object[]> signers = new ArrayList<Object[]>();

    /**
     * Добавить сертификаты в подпись
     */
    public void addCertificatesAndCRLs(CertStore certStore) throws Exception {
        // A null selector returns every certificate in the store. Each one must be an
        // X509Certificate, or the cast throws ClassCastException.
        for (Certificate certificate : certStore.getCertificates(null)) {
            certificates.add((X509Certificate) certificate);
        }
    }

    public void addSigner(JCEPrivateKey key, X509Certificate cert, String digestOid) {
        addSigner(key, cert, digestOid, null, null);
    }

    /**
     * Добавить подписчика
     *
     * signedAttr - подписываемые атрибуты (contentType, signingTime и messageDigest добавляются, если их нет)
     * unsignedAttr - неподписываемые атрибуты
     */
    public void addSigner(JCEPrivateKey key, X509Certificate cert, String digestOid,
                          AttributeTable signedAttr, AttributeTable unsignedAttr) {
        // Nothing is checked here. Bad or null values only surface when generate runs.
        signers.add(new Object[] {key, cert, digestOid, signedAttr, unsignedAttr});
    }

    public CMSSignedData generate(CMSProcessable content, boolean encapsulate, JCESignature signature) throws Exception {
        // The content type defaults to the CMS data OID.
        return generate(CMSObjectIdentifiers.data.getId(), content, encapsulate, signature);
    }

    public CMSSignedData generate(String contentType, CMSProcessable content, boolean encapsulate,
                                  JCESignature signature) throws Exception {
        ByteArrayOutputStream contentBytes = new ByteArrayOutputStream();
        content.write(contentBytes);
        // The content is buffered whole because it is both hashed for messageDigest and, when
        // encapsulated, embedded.
        byte[] data = contentBytes.toByteArray();
        ASN1ObjectIdentifier contentTypeOid = new ASN1ObjectIdentifier(contentType);

        ASN1EncodableVector digestAlgs = new ASN1EncodableVector();
        ASN1EncodableVector signerInfos = new ASN1EncodableVector();
        // Every signer is signed through the single JCESignature passed to generate.
        for (Object[] signer : signers) {
            X509Certificate cert = (X509Certificate) signer[1];
            String digestOid = (String) signer[2];
            AttributeTable signedAttr = (AttributeTable) signer[3];
            AttributeTable unsignedAttr = (AttributeTable) signer[4];

            AlgorithmIdentifier digestAlg = new AlgorithmIdentifier(new DERObjectIdentifier(digestOid), new DERNull());
            // One digest algorithm is added per signer, with no deduplication, so two signers
            // using SHA-1 give two equal entries.
            digestAlgs.add(digestAlg);

            // The caller's attributes are kept as they are. Each of the three mandatory ones below
            // is added only when missing, so a caller-supplied messageDigest is not recomputed.
            ASN1EncodableVector attrs = signedAttr != null ? signedAttr.toASN1EncodableVector() : new ASN1EncodableVector();
            if (signedAttr == null || signedAttr.get(CMSAttributes.contentType) == null) {
                attrs.add(new Attribute(CMSAttributes.contentType, new DERSet(contentTypeOid)));
            }
            if (signedAttr == null || signedAttr.get(CMSAttributes.signingTime) == null) {
                // Signing time comes from the local clock at the moment generate runs.
                attrs.add(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(new Date()))));
            }
            if (signedAttr == null || signedAttr.get(CMSAttributes.messageDigest) == null) {
                attrs.add(new Attribute(CMSAttributes.messageDigest,
                        new DERSet(new DEROctetString(messageDigest(digestOid, data)))));
            }
            // This same set object is both signed and stored in the SignerInfo, so a verifier
            // hashes exactly the bytes that were signed.
            ASN1Set signedSet = new DERSet(attrs);

            // The map is expected to hold "algorithmIdentifier" and "signature", as
            // JCESignature.sign documents.
            Map map = signature.sign(signedSet.getDEREncoded());
            AlgorithmIdentifier signatureAlg = (AlgorithmIdentifier) map.get("algorithmIdentifier");
            DERBitString signatureBits = (DERBitString) map.get("signature");

            // The issuer is taken from the parsed DER certificate structure, so the SID carries
            // the issuer name as it is encoded in the certificate.
            X509CertificateStructure certStructure = X509CertificateStructure.getInstance(
                    new ASN1InputStream(cert.getEncoded()).readObject());
            SignerIdentifier sid = new SignerIdentifier(new IssuerAndSerialNumber(
                    certStructure.getIssuer(), new DERInteger(cert.getSerialNumber())));

            // The signature bit string's bytes become the OCTET STRING signature value. Unsigned
            // attributes are left out when none were given.
            signerInfos.add(new SignerInfo(sid, digestAlg, signedSet, signatureAlg,
                    new DEROctetString(signatureBits.getBytes()),
                    unsignedAttr != null ? new DERSet(unsignedAttr.toASN1EncodableVector()) : null));
        }

        ASN1EncodableVector certs = new ASN1EncodableVector();
        for (X509Certificate cert : certificates) {
            // Each registered certificate is parsed back from its encoding into an ASN.1 object
            // for the certificates SET.
            certs.add(new ASN1InputStream(cert.getEncoded()).readObject());
        }

        // When encapsulate is false only the content type is kept, which gives a detached
        // signature.
        ContentInfo encapContentInfo = new ContentInfo(contentTypeOid, encapsulate ? new DEROctetString(data) : null);
        SignedData signedData = new SignedData(new DERSet(digestAlgs), encapContentInfo,
                certs.size() > 0 ? new DERSet(certs) : null, null, new DERSet(signerInfos));

        return new CMSSignedData(new ContentInfo(CMSObjectIdentifiers.signedData, signedData));
    }

    /**
     * Значение атрибута messageDigest: хэш содержимого
     */
    protected byte[] messageDigest(String digestOid, byte[] data) throws Exception {
        // Protected so a subclass can change how the messageDigest attribute value is computed.
        return getDigest(digestOid).digest(data);
    }

    /**
     * Хэш по OID алгоритма: ГОСТ 34.311 (в том числе ГОСТ Р 34.11) или алгоритмы JDK
     */
    static MessageDigest getDigest(String digestOid) throws Exception {
        // Both GOST OIDs go to the device digest. Any other OID is looked up by the installed JDK
        // providers as an algorithm alias, and an unknown one throws NoSuchAlgorithmException.
        if (digestOid.equals(DIGEST_GOST3411G) || digestOid.equals(CryptoProObjectIdentifiers.gostR3411.getId())) {
            return JCEMessageDigest.getInstance("");
        }
        return MessageDigest.getInstance(digestOid);
    }
}
