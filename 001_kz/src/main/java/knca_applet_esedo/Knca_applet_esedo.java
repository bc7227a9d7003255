/*
 * Creates CMS (CAdES) signatures and enveloped XML signatures with keys that the Kalkan provider
 * reads from a named key storage. Each public signing method loads the key store through
 * getKeyStore. It then calls sign when it has content, or signDigest when it has a ready digest.
 * The ESEDO variants first build a signed attribute table in esedoAttributes. When the caller
 * passes an empty password, the one stored by setPassword is used instead. No public method
 * throws: a failure goes through fail, which records the reason for getLastError, and the method
 * returns an empty string, null or an error ResultWrapper.
 */
package knca_applet_esedo;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import kz.gov.pki.kalkan.asn1.ASN1EncodableVector;
import kz.gov.pki.kalkan.asn1.DERGeneralizedTime;
import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;
import kz.gov.pki.kalkan.asn1.DEROctetString;
import kz.gov.pki.kalkan.asn1.DERPrintableString;
import kz.gov.pki.kalkan.asn1.DERSet;
import kz.gov.pki.kalkan.asn1.DERUTF8String;
import kz.gov.pki.kalkan.asn1.cms.Attribute;
import kz.gov.pki.kalkan.asn1.cms.AttributeTable;
import kz.gov.pki.kalkan.asn1.x509.X509Name;
import kz.gov.pki.kalkan.jce.provider.KalkanProvider;
import kz.gov.pki.kalkan.util.encoders.Base64;
import kz.gov.pki.knca.applet.MainApplet;
import kz.gov.pki.knca.applet.ResultWrapper;
import kz.gov.pki.knca.applet.exception.AECodes;
import kz.gov.pki.knca.applet.exception.AppletException;
import kz.gov.pki.provider.utils.model.SigningEntity;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

import talralix.CMSUtil;
import talralix.KeyStoreUtil;
import talralix.Storage;
import utils.DownloadHelper;

/**
 * Апплет подписи на провайдере Kalkan: простые CMS-подписи и подписи ЕСЭДО (с теми же подписанными
 * атрибутами, что и подпись Tumar в CryptoHardwareEsedo), подпись XML.
 */
public class Knca_applet_esedo extends MainApplet {

    private static Logger log = Logger.getLogger(Knca_applet_esedo.class.getName());

    /**
     * Message of the latest failure, set only by fail; a later successful call leaves it
     * unchanged, so it is meaningful only right after a method returned its failure value.
     */
    private String lastError = "";
    /** Пароль, введенный пользователем; используется, когда методу передан пустой пароль. */
    private String password = "";

    public Knca_applet_esedo() {
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getLastError() {
        return lastError;
    }

    public X509Certificate getX509Certificate(String storageName, String storagePath, String alias, String password) {
        try {
            // An unknown alias gives null from KeyStore.getCertificate itself; any exception also
            // yields null, with the reason kept in lastError.
            return (X509Certificate) getKeyStore(storageName, storagePath, password).getCertificate(alias);
        } catch (Exception e) {
            fail(e);
            return null;
        }
    }

    /** data - подписываемые данные в Base64. Возвращает подпись в Base64 или "" (см. getLastError). */
    public String createCMSSimpleSignature(String storageName, String storagePath, String alias, String password, String data, boolean attached) {
        try {
            // The data arrives Base64-encoded and is decoded before signing; null is passed for
            // the ESEDO attributes, so sign builds no signed attribute table.
            return sign(storageName, storagePath, alias, password, Base64.decode(data), attached, null);
        } catch (Exception e) {
            fail(e);
            return "";
        }
    }

    /** Данные загружаются по dataUrl (Base64), dataSize - ожидаемый размер (-1 - без проверки). */
    public String createCMSSimpleSignatureExtra(String storageName, String storagePath, String alias, String password, String dataUrl,
            String dataSize, boolean attached) {
        try {
            // Same as createCMSSimpleSignature, but the bytes come from download, which fails on
            // an empty result instead of signing nothing.
            return sign(storageName, storagePath, alias, password, download(dataUrl, dataSize), attached, null);
        } catch (Exception e) {
            fail(e);
            return "";
        }
    }

    public String createCMSEsedoSignature(String storageName, String storagePath, String alias, String password, String data, boolean attached,
            String ocsp, String fileNames) {
        try {
            byte[] content = Base64.decode(data);
            // The digest slot of Esedo is null here, so esedoAttributes hashes the decoded content
            // itself; an empty or null ocsp string becomes null, and the OCSP attribute is left
            // out.
            return sign(storageName, storagePath, alias, password, content, attached, new Esedo(null, decodeOcsp(ocsp), fileNames));
        } catch (Exception e) {
            fail(e);
            return "";
        }
    }

    public String createCMSEsedoSignatureExtra(String storageName, String storagePath, String alias, String password, String dataUrl,
            String dataSize, boolean attached, String ocsp, String fileNames) {
        try {
            byte[] content = download(dataUrl, dataSize);
            return sign(storageName, storagePath, alias, password, content, attached, new Esedo(null, decodeOcsp(ocsp), fileNames));
        } catch (Exception e) {
            fail(e);
            return "";
        }
    }

    /** Подпись без данных: messageDigest - переданный дайджест. */
    public ResultWrapper createCMSSignatureFromMessageDigest(String storageName, String storagePath, String alias, String password, byte[] digest) {
        // Only the messageDigest attribute is built, from the given digest; no content goes into
        // the signature.
        return signDigest(storageName, storagePath, alias, password, digest, false, null);
    }

    public ResultWrapper createCMSEsedoSignatureFromMessageDigest(String storageName, String storagePath, String alias, String password,
            byte[] digest, boolean attached, byte[] ocsp, String fileNames) {
        // The caller's digest is stored in Esedo, so esedoAttributes uses it as it is and never
        // needs the content, which signDigest passes as null.
        return signDigest(storageName, storagePath, alias, password, digest, true, new Esedo(digest, ocsp, fileNames));
    }

    /**
     * Загружает XML-документ (Base64) по dataUrl и возвращает его с вложенной подписью XMLDSig (enveloped).
     * Подпись XML выполняется ключами RSA.
     */
    public String signXml(String storageName, String storagePath, String alias, String password, String dataUrl, String dataSize,
            boolean attached, String ocsp, String fileNames) {
        try {
            // The downloaded bytes must form a complete XML document; an empty download has
            // already failed inside download.
            byte[] xml = download(dataUrl, dataSize);
            SigningEntity signingEntity = KeyStoreUtil.getSigningEntity(getKeyStore(storageName, storagePath, password), alias,
                    pass(password).toCharArray());
            // The signature method below is fixed to RSA-SHA256, so a missing key or any other key
            // type is refused before parsing.
            if (signingEntity.getKey() == null || !signingEntity.getKey().getAlgorithm().equals("RSA")) {
                throw new Exception("Подпись XML выполняется только ключом RSA: " + alias);
            }
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // The DOM-based XML signature API expects namespace-aware trees, so the parser must
            // keep namespaces.
            dbf.setNamespaceAware(true);
            Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
            XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
            // The empty URI references the whole document, and the enveloped transform drops the
            // Signature element from what is digested with SHA-256, so inserting the signature
            // later does not change the digest.
            Reference ref = fac.newReference("", fac.newDigestMethod(DigestMethod.SHA256, null),
                    Collections.singletonList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
            // SignedInfo is canonicalized inclusively, without comments, before it is signed with
            // RSA-SHA256.
            SignedInfo signedInfo = fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                    fac.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), Collections.singletonList(ref));
            KeyInfoFactory kif = fac.getKeyInfoFactory();
            // The signer's certificate goes into KeyInfo as X509Data, so a verifier can take the
            // public key from the document.
            KeyInfo keyInfo = kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(signingEntity.getCertificate()))));
            // The Signature element is appended as the last child of the root element, which is
            // where the enveloped reference expects it.
            fac.newXMLSignature(signedInfo, keyInfo).sign(new DOMSignContext(signingEntity.getKey(), doc.getDocumentElement()));
            StringWriter writer = new StringWriter();
            // An identity transformer serialises the signed DOM back to text, and that string is
            // the return value.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            fail(e);
            return "";
        }
    }

    /** Атрибуты подписи ЕСЭДО. */
    private static class Esedo {
        /**
         * Digest to sign over; null means esedoAttributes computes it from the content.
         */
        final byte[] digest;
        /**
         * Raw OCSP response bytes, or null to omit that attribute.
         */
        final byte[] ocsp;
        /**
         * File names text, or null to omit that attribute.
         */
        final String fileNames;

        Esedo(byte[] digest, byte[] ocsp, String fileNames) {
            this.digest = digest;
            this.ocsp = ocsp;
            this.fileNames = fileNames;
        }
    }

    private ResultWrapper signDigest(String storageName, String storagePath, String alias, String password, byte[] digest, boolean esedo,
            Esedo attributes) {
        try {
            KeyStore keyStore = getKeyStore(storageName, storagePath, password);
            AttributeTable signedAttributes;
            // With esedo set, attributes carries the caller's digest, so the content is passed as
            // null.
            if (esedo) {
                signedAttributes = esedoAttributes(keyStore, alias, password, null, attributes);
            } else {
                // Without ESEDO, only one signed attribute is built: the PKCS#9 messageDigest,
                // holding the digest exactly as given.
                ASN1EncodableVector v = new ASN1EncodableVector();
                v.add(new Attribute(new DERObjectIdentifier("1.2.840.113549.1.9.4"), new DERSet(new DEROctetString(digest))));
                signedAttributes = new AttributeTable(v);
            }
            ResultWrapper rw = new ResultWrapper();
            // The content is null and the attached flag is false, so the CMS holds no content; its
            // DER encoding is returned Base64-encoded.
            rw.setResult(new String(Base64.encode(CMSUtil.createCAdES(keyStore, alias, pass(password).toCharArray(), null, false, null,
                    signedAttributes, null, new KalkanProvider()).getEncoded())));
            return rw;
        } catch (Exception e) {
            fail(e);
            // Only the error code string goes into the wrapper, while the full message stays in
            // lastError.
            return new ResultWrapper(AECodes.SIGN_ERROR.toString());
        }
    }

    private String sign(String storageName, String storagePath, String alias, String password, byte[] data, boolean attached, Esedo esedo)
            throws Exception {
        KeyStore keyStore = getKeyStore(storageName, storagePath, password);
        // Signed attributes are built only for ESEDO; for a simple signature the table passed on
        // is null.
        AttributeTable signedAttributes = esedo == null ? null : esedoAttributes(keyStore, alias, password, data, esedo);
        return new String(Base64.encode(CMSUtil.createCAdES(keyStore, alias, pass(password).toCharArray(), data, attached, null,
                signedAttributes, null, new KalkanProvider()).getEncoded()));
    }

    /**
     * Дайджест данных, названия подписанных файлов, ответ OCSP, владелец сертификата, тип содержимого ЕСЭДО,
     * время подписи и описание "ESEDO".
     */
    private AttributeTable esedoAttributes(KeyStore keyStore, String alias, String password, byte[] data, Esedo esedo) throws Exception {
        // The certificate is needed both to pick the digest algorithm and for the signer-name
        // attribute.
        SigningEntity signingEntity = KeyStoreUtil.getSigningEntity(keyStore, alias, pass(password).toCharArray());
        X509Certificate cert = signingEntity.getCertificate();
        if (cert == null) {
            throw new Exception("В хранилище нет сертификата для алиаса " + alias);
        }
        byte[] hash = esedo.digest;
        if (hash == null) {
            // The digest algorithm follows the key and the certificate through
            // CMSUtil.getDigestOID, and it is computed over the whole content in memory.
            hash = MessageDigest.getInstance(CMSUtil.getDigestOID(signingEntity.getKey(), cert), new KalkanProvider()).digest(data);
        }
        ASN1EncodableVector attr = new ASN1EncodableVector();
        // The messageDigest attribute always comes first. The file-name and OCSP entries follow
        // only when their values are non-null, and four fixed entries come last.
        attr.add(new Attribute(new DERObjectIdentifier("1.2.840.113549.1.9.4"), new DERSet(new DEROctetString(hash))));
        if (esedo.fileNames != null) {
            attr.add(new Attribute(new DERObjectIdentifier("1.2.840.113549.1.9.77"), new DERSet(new DERUTF8String(esedo.fileNames))));
        }
        if (esedo.ocsp != null) {
            attr.add(new Attribute(new DERObjectIdentifier("1.3.6.1.5.5.7.48.1.1"), new DERSet(new DEROctetString(esedo.ocsp))));
        }
        // The subject DN string is parsed again into an X509Name, so the signer's name is stored
        // as a structured name.
        attr.add(new Attribute(new DERObjectIdentifier("1.3.6.1.4.1.6801.2.8"), new DERSet(new X509Name(cert.getSubjectDN().getName()))));
        attr.add(new Attribute(new DERObjectIdentifier("1.2.840.113549.1.9.3"), new DERSet(new DERObjectIdentifier("1.3.6.1.4.1.6801.11.1.9"))));
        // Signing time is the local clock at the moment the table is built, encoded as
        // GeneralizedTime.
        attr.add(new Attribute(new DERObjectIdentifier("1.2.840.113549.1.9.5"), new DERSet(new DERGeneralizedTime(new Date()))));
        attr.add(new Attribute(new DERObjectIdentifier("1.2.840.113549.1.9.13"), new DERSet(new DERPrintableString("ESEDO"))));
        return new AttributeTable(attr);
    }

    private KeyStore getKeyStore(String storageName, String storagePath, String password) throws Exception {
        // An unknown storage name is logged and reported with the UNKNOWN_STORAGE code string
        // rather than a message.
        Storage storage = Storage.get(storageName);
        if (storage == null) {
            log.info("Unknown storage name : " + storageName);
            throw new AppletException(AECodes.UNKNOWN_STORAGE.toString());
        }
        return KeyStoreUtil.getKeyStore(storage, storagePath, pass(password).toCharArray(), new KalkanProvider());
    }

    private String pass(String password) {
        // Example: after setPassword("123456"), pass("") gives "123456" and pass(null) does the
        // same, while pass("abc") gives "abc".
        return password == null || password.isEmpty() ? this.password : password;
    }

    private byte[] download(String dataUrl, String dataSize) throws Exception {
        DownloadHelper oDownloadHelper = new DownloadHelper();
        byte[] data = oDownloadHelper.downloadUrl(dataUrl, dataSize);
        // A zero-length download counts as a failure, with the helper's own error text appended.
        if (data.length == 0) {
            throw new Exception("Строка для подписи пуста (" + oDownloadHelper.getLastError() + ")");
        }
        return data;
    }

    private static byte[] decodeOcsp(String ocsp) {
        return ocsp == null || ocsp.isEmpty() ? null : Base64.decode(ocsp);
    }

    private void fail(Exception e) {
        // An exception without a message, such as a bare NullPointerException, is recorded by its
        // class name, so lastError is never set to null here.
        lastError = e.getMessage() == null ? e.getClass().getName() : e.getMessage();
        log.error(lastError, e);
    }
}
