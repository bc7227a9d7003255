/*
 * Wraps one SignerInfo and verifies it against a given certificate and content. verify hashes the
 * content with the signer's digest algorithm and compares that hash with the signed messageDigest
 * attribute. It then checks the signature over the DER of the signed attributes, using the JDK for
 * RSA keys and the software GOST verifier for anything else. Instances are created by
 * CMSSignedData.getSignerInfos.
 */
package kz.prilano.hardware.cms;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import kz.prilano.hardware.asn1.ASN1InputStream;
import kz.prilano.hardware.asn1.ASN1OctetString;
import kz.prilano.hardware.asn1.ASN1Sequence;
import kz.prilano.hardware.asn1.cms.Attribute;
import kz.prilano.hardware.asn1.cms.AttributeTable;
import kz.prilano.hardware.asn1.cms.CMSAttributes;
import kz.prilano.hardware.asn1.cms.IssuerAndSerialNumber;
import kz.prilano.hardware.asn1.cms.SignerInfo;
import kz.prilano.hardware.asn1.pkcs.PKCSObjectIdentifiers;
import kz.prilano.hardware.asn1.x509.SubjectPublicKeyInfo;
import kz.prilano.hardware.crypto.GOST3411Digest;
import kz.prilano.hardware.crypto.software.SignatureVerifier;
import kz.prilano.hardware.jce.CryptoObject;
import kz.prilano.hardware.util.UtilCM;

/**
 * Подписчик CMS
 */
public class SignerInformation {
    private SignerInfo info;

    SignerInformation(SignerInfo info) {
        this.info = info;
    }

    /**
     * Идентификатор подписчика: издатель и серийный номер его сертификата
     */
    public X509CertSelector getSID() throws IOException {
        // The SID is read as an issuer-and-serial-number identifier.
        IssuerAndSerialNumber iasn = IssuerAndSerialNumber.getInstance(info.getSID().getId());
        X509CertSelector selector = new X509CertSelector();
        // The issuer is passed as DER bytes, so the selector compares encoded names.
        selector.setIssuer(iasn.getName().getDEREncoded());
        selector.setSerialNumber(iasn.getSerialNumber().getValue());
        return selector;
    }

    public String getDigestAlgOID() {
        return info.getDigestAlgorithm().getObjectId().getId();
    }

    /**
     * Проверка подписи
     *
     * cert - сертификат подписчика
     * content - подписанное содержимое
     */
    public boolean verify(X509Certificate cert, CMSProcessable content) throws Exception {
        // This is the same OID-to-digest mapping the generator uses, so both sides compute
        // identical hashes.
        final MessageDigest md = CMSSignedDataGenerator.getDigest(getDigestAlgOID());
        // The content is streamed straight into the digest through an adapter, without building a
        // buffer.
        content.write(new OutputStream() {
            public void write(int b) {
                md.update((byte) b);
            }

            public void write(byte[] b, int off, int len) {
                md.update(b, off, len);
            }
        });
        byte[] contentDigest = md.digest();

        byte[] tbs;
        if (info.getAuthenticatedAttributes() != null) {
            Attribute digestAttr = new AttributeTable(info.getAuthenticatedAttributes()).get(CMSAttributes.messageDigest);
            // Signed attributes that lack messageDigest cannot bind the content, so verification
            // fails.
            if (digestAttr == null) {
                return false;
            }
            // Only the first value of the attribute is compared.
            byte[] signedDigest = ASN1OctetString.getInstance(digestAttr.getAttrValues().getObjectAt(0)).getOctets();
            if (!Arrays.equals(signedDigest, contentDigest)) {
                return false;
            }
            // With signed attributes present, the signature covers their DER encoding, not the
            // content.
            tbs = info.getAuthenticatedAttributes().getDEREncoded();
        } else {
            java.io.ByteArrayOutputStream holder = new java.io.ByteArrayOutputStream();
            // Without signed attributes the content is written a second time and its raw bytes are
            // signed, so the content must be readable twice.
            content.write(holder);
            tbs = holder.toByteArray();
        }
        byte[] signature = info.getEncryptedDigest().getOctets();

        SubjectPublicKeyInfo keyInfo = new SubjectPublicKeyInfo(
                (ASN1Sequence) new ASN1InputStream(cert.getPublicKey().getEncoded()).readObject());
        // The path is chosen by the key algorithm OID in the certificate's public key. RSA is
        // verified by the JDK's SHA1withRSA.
        if (keyInfo.getAlgorithmId().getObjectId().equals(PKCSObjectIdentifiers.rsaEncryption)) {
            Signature rsa = Signature.getInstance("SHA1withRSA");
            rsa.initVerify(cert.getPublicKey());
            rsa.update(tbs);
            return rsa.verify(signature);
        }

        // ГОСТ: последние 64 байта данных ключа, половины развернуты
        byte[] keyData = keyInfo.getPublicKeyData().getBytes();
        // For example, 66 bytes of key data give an offset of 2, so the last 64 bytes are used.
        byte[] publicKey = UtilCM.reverseParts(keyData, keyData.length - 64);
        // GOST 34.11 produces a 32-byte hash.
        byte[] hash = new byte[32];
        GOST3411Digest digest = new GOST3411Digest();
        digest.update(tbs, 0, tbs.length);
        digest.doFinal(hash, 0);
        // The hash is passed inverted, as SignatureVerifier's GOST path expects. That path returns
        // false unless both the key and the signature are 64 bytes.
        return SignatureVerifier.getInstance(CryptoObject.GOST).verify(publicKey, UtilCM.inverseByte(hash), signature);
    }
}
