/*
 * Builds and parses protected Vista messages, and the same DER body layout is written by
 * generateVistaMessage and read by the parsing constructor. For a new message, the constructor
 * checks the sender's exchange key and addVistaFile collects files. generateVistaMessage then
 * encodes the body, encrypting the file sequence through encrypt when there are recipients and
 * signing through the device CryptoObject when a sign key name is given. For a received message,
 * the body bytes are kept for verifySign and the EnvelopedData for getDecryptedFile, which agrees
 * the same key-encryption key again from a device key and the sender's certificate. Both paths set
 * reference from the hash of the full encoded message.
 */
package kz.prilano.hardware.vista;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kz.prilano.hardware.asn1.ASN1EncodableVector;
import kz.prilano.hardware.asn1.ASN1InputStream;
import kz.prilano.hardware.asn1.ASN1OctetString;
import kz.prilano.hardware.asn1.ASN1Sequence;
import kz.prilano.hardware.asn1.ASN1TaggedObject;
import kz.prilano.hardware.asn1.DERInteger;
import kz.prilano.hardware.asn1.DERObject;
import kz.prilano.hardware.asn1.DEROctetString;
import kz.prilano.hardware.asn1.DERSequence;
import kz.prilano.hardware.asn1.DERSet;
import kz.prilano.hardware.asn1.DERTaggedObject;
import kz.prilano.hardware.asn1.DERUTF8String;
import kz.prilano.hardware.asn1.cms.CMSObjectIdentifiers;
import kz.prilano.hardware.asn1.cms.ContentInfo;
import kz.prilano.hardware.asn1.cms.EncryptedContentInfo;
import kz.prilano.hardware.asn1.cms.EnvelopedData;
import kz.prilano.hardware.asn1.cms.IssuerAndSerialNumber;
import kz.prilano.hardware.asn1.cms.KeyAgreeRecipientIdentifier;
import kz.prilano.hardware.asn1.cms.KeyAgreeRecipientInfo;
import kz.prilano.hardware.asn1.cms.OriginatorIdentifierOrKey;
import kz.prilano.hardware.asn1.cms.OriginatorInfo;
import kz.prilano.hardware.asn1.cms.RecipientEncryptedKey;
import kz.prilano.hardware.asn1.cms.RecipientInfo;
import kz.prilano.hardware.asn1.nist.NISTObjectIdentifiers;
import kz.prilano.hardware.asn1.x509.AlgorithmIdentifier;
import kz.prilano.hardware.asn1.x509.SubjectPublicKeyInfo;
import kz.prilano.hardware.asn1.x509.X509CertificateStructure;
import kz.prilano.hardware.asn1.x509.X509Name;
import kz.prilano.hardware.cms.CMSProcessableByteArray;
import kz.prilano.hardware.cms.CMSSignedData;
import kz.prilano.hardware.cms.CMSSignedDataGenerator;
import kz.prilano.hardware.cms.SignerInformation;
import kz.prilano.hardware.core.archive.GzipArchiver;
import kz.prilano.hardware.crypto.RuntimeCryptoException;
import kz.prilano.hardware.jce.CryptoObject;
import kz.prilano.hardware.jce.JCEKeyPair;
import kz.prilano.hardware.jce.JCESignature;
import kz.prilano.hardware.util.UtilCM;
import kz.prilano.hardware.x509.extension.SubjectKeyIdentifierStructure;

/**
 * Защищенное сообщение Vista: заголовок, приоритет и файлы.
 * Тело сообщения: SEQUENCE { title UTF8String, priority INTEGER, archType INTEGER, fileNames SEQUENCE OF UTF8String,
 * [0] EnvelopedData (зашифрованные файлы) | [1] SEQUENCE OF OCTET STRING (открытые файлы) }.
 * Подписанное сообщение (archType бит 2) - SignedData CMS с телом внутри, иначе ContentInfo data.
 * Зашифрованное (archType бит 1): файлы зашифрованы AES-256 на ключе сообщения, ключ сообщения - для каждого
 * получателя на ключе, выработанном CryptoObject.makeDH из ключа обмена отправителя и сертификата получателя.
 */
public class VistaMessage {
    /** Тип сообщения: зашифрованное */
    public static final byte ENCRYPTED = 1;
    /** Тип сообщения: подписанное */
    public static final byte SIGNED = 2;

    /**
     * Shared by all instances; supplies the content key, the IV and each recipient's user keying
     * material in encrypt.
     */
    private static final SecureRandom random = new SecureRandom();

    private String titleMessage;
    private byte priority;
    /**
     * Bitmask of ENCRYPTED and SIGNED: computed in generateVistaMessage for new messages, read
     * from the body for parsed ones.
     */
    private int archType;
    /**
     * Parallel to files: the name at index i belongs to file i. For a parsed encrypted message
     * files stays empty while this list still holds every name.
     */
    private List<String> fileNames = new ArrayList<String>();
    private List<byte[]> files = new ArrayList<byte[]>();
    /**
     * Empty means the files are not encrypted; only the building constructor sets it.
     */
    private List<X509Certificate> recipients;
    /**
     * Derived from the GOST hash of the encoded message; null on a new message until
     * generateVistaMessage runs.
     */
    private String reference;

    /**
     * Encoded body SEQUENCE; verifySign checks the signature against exactly these bytes.
     */
    private byte[] body;
    /**
     * Set only when a parsed message was SignedData; getSignerInfo and getSignSenderName rely on
     * it.
     */
    private CMSSignedData signedData;
    /**
     * Set only when a parsed body carries content tag [0].
     */
    private VistaEnvelopedData envelopedData;

    /**
     * Новое сообщение
     *
     * recipients - сертификаты обмена получателей (пусто - сообщение не шифруется)
     */
    public VistaMessage(String title, byte priority, List<X509Certificate> recipients,
                        CryptoObject cryptoObject, String senderExchObjectName, String pass) {
        this.titleMessage = title;
        this.priority = priority;
        // A null list becomes empty, so later isEmpty checks need no null test.
        this.recipients = recipients != null ? recipients : new ArrayList<X509Certificate>();
        // Looking the key up here makes a missing or certificate-less exchange key fail at
        // construction rather than during generation; the found pair itself is discarded.
        if (!this.recipients.isEmpty()) {
            // ключ обмена отправителя должен быть на устройстве
            findKeyPair(cryptoObject, senderExchObjectName, pass);
        }
    }

    /**
     * Разбор сообщения
     */
    public VistaMessage(byte[] message) throws Exception {
        // The outer ContentInfo picks the layout: SignedData holds the body as signed content, any
        // other type is read as an octet string holding the body directly.
        ContentInfo contentInfo = ContentInfo.getInstance(new ASN1InputStream(message).readObject());
        if (contentInfo.getContentType().equals(CMSObjectIdentifiers.signedData)) {
            // Parsed again from the full bytes so signer infos and embedded certificates stay
            // available to later calls.
            signedData = new CMSSignedData(message);
            body = signedData.getSignedContentBytes();
        } else {
            body = ASN1OctetString.getInstance(contentInfo.getContent()).getOctets();
        }
        // Element order is fixed as title, priority, archType, names, content; a missing or
        // reordered element makes the casts or getInstance calls throw.
        ASN1Sequence seq = (ASN1Sequence) new ASN1InputStream(body).readObject();
        titleMessage = DERUTF8String.getInstance(seq.getObjectAt(0)).getString();
        // Only the low byte of the integer is kept, matching the byte field written by
        // generateVistaMessage.
        priority = DERInteger.getInstance(seq.getObjectAt(1)).getValue().byteValue();
        archType = DERInteger.getInstance(seq.getObjectAt(2)).getValue().intValue();
        Enumeration names = ((ASN1Sequence) seq.getObjectAt(3)).getObjects();
        while (names.hasMoreElements()) {
            fileNames.add(DERUTF8String.getInstance(names.nextElement()).getString());
        }
        // Tag 0 is read as EnvelopedData, any other tag as the sequence of plain octet strings; in
        // the encrypted case files stays empty.
        ASN1TaggedObject content = (ASN1TaggedObject) seq.getObjectAt(4);
        if (content.getTagNo() == 0) {
            // Explicit tagging here matches the DERTaggedObject(true, 0, ...) written by
            // generateVistaMessage.
            envelopedData = new VistaEnvelopedData(EnvelopedData.getInstance(content, true));
        } else {
            Enumeration e = ASN1Sequence.getInstance(content, true).getObjects();
            while (e.hasMoreElements()) {
                files.add(ASN1OctetString.getInstance(e.nextElement()).getOctets());
            }
        }
        // Hashes the entire message bytes, signature included, so the same bytes give the same
        // reference on both sides.
        reference = UtilCM.hash2Ref(UtilCM.getGostHash(message));
    }

    /**
     * Appends name and data together to keep both lists aligned by index; must run before
     * generateVistaMessage, which reads the lists.
     */
    public void addVistaFile(String name, byte[] data) {
        fileNames.add(name);
        files.add(data);
    }

    /**
     * Сформировать сообщение: подписать ключом подписи и зашифровать для получателей
     */
    public byte[] generateVistaMessage(CryptoObject cryptoObject, String senderSignObjectName,
                                       String senderExchObjectName, String pass) throws Exception {
        // A null or empty sign object name produces an unsigned message.
        boolean signed = senderSignObjectName != null && senderSignObjectName.length() > 0;
        // Example: signing with two recipients gives 2 | 1 = 3; no signer and no recipients gives
        // 0.
        archType = (signed ? SIGNED : 0) | (recipients.isEmpty() ? 0 : ENCRYPTED);

        ASN1EncodableVector names = new ASN1EncodableVector();
        ASN1EncodableVector data = new ASN1EncodableVector();
        // Bounded by files.size(); both lists grow together through addVistaFile.
        for (int i = 0; i < files.size(); i++) {
            names.add(new DERUTF8String(fileNames.get(i)));
            data.add(new DEROctetString(files.get(i)));
        }
        DERTaggedObject content;
        // Only file contents are encrypted; title, priority, type and file names stay readable in
        // the body.
        if (recipients.isEmpty()) {
            content = new DERTaggedObject(true, 1, new DERSequence(data));
        } else {
            // The DER encoding of the whole file sequence is encrypted as one block, so
            // getDecryptedFile decrypts it all and then picks one element.
            content = new DERTaggedObject(true, 0, encrypt(cryptoObject, senderExchObjectName, pass,
                    new DERSequence(data).getDEREncoded()));
        }
        ASN1EncodableVector seq = new ASN1EncodableVector();
        // A null title is written as an empty string so the body always has its first element.
        seq.add(new DERUTF8String(titleMessage != null ? titleMessage : ""));
        seq.add(new DERInteger(priority));
        seq.add(new DERInteger(archType));
        seq.add(new DERSequence(names));
        seq.add(content);
        // Kept on the instance and also used unchanged as the signed content below.
        body = new DERSequence(seq).getDEREncoded();

        byte[] message;
        if (signed) {
            // Throws RuntimeCryptoException if the named key is absent or has no certificate.
            JCEKeyPair signKey = findKeyPair(cryptoObject, senderSignObjectName, pass);
            X509Certificate signCert = certificate(signKey);
            List<X509Certificate> certList = new ArrayList<X509Certificate>();
            certList.add(signCert);
            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
            // Only the signer certificate is embedded; getSignSenderName on the receiving side
            // finds it by the signer ID.
            gen.addCertificatesAndCRLs(CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList)));
            gen.addSigner(signKey.getPrivateKey(), signCert, CMSSignedDataGenerator.DIGEST_GOST3411G);
            // true encapsulates the body in the SignedData; JCESignature performs the private key
            // operation through the CryptoObject.
            message = gen.generate(new CMSProcessableByteArray(body), true,
                    new JCESignature(cryptoObject, signKey.getPrivateKey())).getEncoded();
        } else {
            // Unsigned messages wrap the body in a data ContentInfo, the form the parsing
            // constructor reads in its else branch.
            message = new ContentInfo(CMSObjectIdentifiers.data, new DEROctetString(body)).getDEREncoded();
        }
        // Computed from the bytes just produced, so it describes exactly what this call returns.
        reference = UtilCM.hash2Ref(UtilCM.getGostHash(message));
        return message;
    }

    /**
     * One random 256-bit content key encrypts the plaintext with AES-CBC. For each recipient that
     * key is wrapped with AES key wrap under a key agreed by cryptoObject.makeDH from the sender's
     * exchange private key and the recipient's public key. Each recipient gets fresh 8-byte keying
     * material, so every agreed key differs even for the same pair of keys.
     */
    private EnvelopedData encrypt(CryptoObject cryptoObject, String senderExchObjectName, String pass,
                                  byte[] plain) throws Exception {
        JCEKeyPair exchKey = findKeyPair(cryptoObject, senderExchObjectName, pass);
        X509Certificate exchCert = certificate(exchKey);
        // 32 bytes for an AES-256 key and 16 bytes, the AES block size, for the CBC IV.
        byte[] cek = new byte[32];
        byte[] iv = new byte[16];
        random.nextBytes(cek);
        random.nextBytes(iv);

        ASN1EncodableVector recipientInfos = new ASN1EncodableVector();
        for (X509Certificate recipient : recipients) {
            byte[] ukm = new byte[8];
            random.nextBytes(ukm);
            // The result is used directly as an AES key, so the AESWrap init below rejects it
            // unless its length suits AES.
            byte[] kek = cryptoObject.makeDH(exchKey.getPrivateKey(), publicKey(recipient), ukm);
            Cipher wrap = Cipher.getInstance("AESWrap");
            wrap.init(Cipher.WRAP_MODE, new SecretKeySpec(kek, "AES"));
            byte[] encryptedKey = wrap.wrap(new SecretKeySpec(cek, "AES"));
            // The recipient is identified by issuer and serial of their certificate;
            // getDecryptedFile matches device certificates against this value.
            RecipientEncryptedKey rek = new RecipientEncryptedKey(
                    new KeyAgreeRecipientIdentifier(issuerAndSerial(recipient)), new DEROctetString(encryptedKey));
            // The originator is named by the subject key identifier of the sender's exchange key,
            // and the ukm is stored in clear so the recipient can repeat makeDH.
            recipientInfos.add(new RecipientInfo(new KeyAgreeRecipientInfo(
                    new OriginatorIdentifierOrKey(new SubjectKeyIdentifierStructure(exchCert.getPublicKey())), new DEROctetString(ukm),
                    new AlgorithmIdentifier(NISTObjectIdentifiers.id_aes256_wrap), new DERSequence(rek))));
        }

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(cek, "AES"), new IvParameterSpec(iv));
        // The IV is stored as the algorithm parameter; getDecryptedFile reads it back from there.
        EncryptedContentInfo eci = new EncryptedContentInfo(CMSObjectIdentifiers.data,
                new AlgorithmIdentifier(NISTObjectIdentifiers.id_aes256_CBC, new DEROctetString(iv)),
                new DEROctetString(cipher.doFinal(plain)));
        // The sender's exchange certificate is embedded here; VistaEnvelopedData takes the first
        // certificate of this set as the sender.
        OriginatorInfo originatorInfo = new OriginatorInfo(
                new DERSet(new ASN1InputStream(exchCert.getEncoded()).readObject()), null);
        return new EnvelopedData(originatorInfo, new DERSet(recipientInfos), eci, null);
    }

    /**
     * Scans the key list fetched with pass and returns the first pair whose private key name
     * equals name. A null enumeration or no match ends in 'was not found'; a match without a
     * certificate blob ends in 'have not a certificate'.
     */
    private static JCEKeyPair findKeyPair(CryptoObject cryptoObject, String name, String pass) {
        Enumeration<JCEKeyPair> keyPairs = cryptoObject.getKeyList(pass);
        while (keyPairs != null && keyPairs.hasMoreElements()) {
            JCEKeyPair keyPair = keyPairs.nextElement();
            if (keyPair.getPrivateKey().getName().equals(name)) {
                if (keyPair.getCertBlob() == null) {
                    throw new RuntimeCryptoException("Object '" + name + "' have not a certificate");
                }
                return keyPair;
            }
        }
        throw new RuntimeCryptoException("Object '" + name + "' was not found");
    }

    /**
     * The blob first goes through UtilCM.getCertificateBlob; when that returns null the blob is
     * ungzipped, and the result is parsed as X.509.
     */
    private static X509Certificate certificate(JCEKeyPair keyPair) throws Exception {
        byte[] cert = UtilCM.getCertificateBlob(keyPair.getCertBlob());
        if (cert == null) {
            cert = new GzipArchiver().ungzip(keyPair.getCertBlob());
        }
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert));
    }

    /**
     * Re-parses the encoded certificate so issuer and serial are in the ASN.1 form CMS recipient
     * IDs use, which getDecryptedFile compares with equals.
     */
    private static IssuerAndSerialNumber issuerAndSerial(X509Certificate cert) throws Exception {
        X509CertificateStructure structure = X509CertificateStructure.getInstance(
                new ASN1InputStream(cert.getEncoded()).readObject());
        return new IssuerAndSerialNumber(structure.getIssuer(), structure.getSerialNumber().getValue());
    }

    /** Открытый ключ ГОСТ из сертификата в порядке устройства: X и Y старшим байтом вперед */
    private static byte[] publicKey(X509Certificate cert) throws Exception {
        SubjectPublicKeyInfo keyInfo = new SubjectPublicKeyInfo(
                (ASN1Sequence) new ASN1InputStream(cert.getPublicKey().getEncoded()).readObject());
        byte[] keyData = keyInfo.getPublicKeyData().getBytes();
        // reverseParts receives the offset of the final 64 bytes of the key data; for 66 bytes of
        // key data the offset is 2.
        return UtilCM.reverseParts(keyData, keyData.length - 64);
    }

    public String getReference() {
        return reference;
    }

    public String getTitleMessage() {
        return titleMessage;
    }

    public int getArchType() {
        return archType;
    }

    /**
     * True when any bit of type is set; for archType 3 and SIGNED, 3 & 2 = 2, so true.
     */
    public boolean isMessageType(byte type) {
        return (archType & type) != 0;
    }

    /**
     * Counted from the names, so for an encrypted message it includes files that getFile cannot
     * return.
     */
    public int getVistaFileCount() {
        return fileNames.size();
    }

    public String getVistaFileName(int i) {
        return fileNames.get(i);
    }

    /** Файл незашифрованного сообщения */
    public byte[] getFile(int i) {
        // For a parsed encrypted message files is empty and List.get throws
        // IndexOutOfBoundsException; getDecryptedFile serves those.
        return files.get(i);
    }

    public SignerInformation getSignerInfo() {
        if (signedData == null) {
            throw new RuntimeCryptoException("Message is not signed");
        }
        // Takes the first signer; generateVistaMessage adds exactly one.
        return signedData.getSignerInfos().getSigners().iterator().next();
    }

    /** Владелец сертификата подписи из сообщения */
    public String getSignSenderName() throws Exception {
        // Finds embedded certificates by the signer ID; an unsigned message or no matching
        // certificate yields an empty string.
        Collection certs = signedData == null ? null
                : signedData.getCertificatesAndCRLs("Collection", null).getCertificates(getSignerInfo().getSID());
        if (certs == null || certs.isEmpty()) {
            return "";
        }
        return ((X509Certificate) certs.iterator().next()).getSubjectX500Principal().toString();
    }

    /**
     * Проверка подписи сообщения сертификатом отправителя
     */
    public boolean verifySign(X509Certificate signCert) throws Exception {
        SignerInformation signer = getSignerInfo();
        // The signer ID must match the given certificate first, so a valid signature made with
        // another certificate still returns false.
        if (!signer.getSID().match(signCert)) {
            return false;
        }
        // The body kept during parsing is supplied as the content to check.
        return signer.verify(signCert, new CMSProcessableByteArray(body));
    }

    public VistaEnvelopedData getEnvelopedData() {
        if (envelopedData == null) {
            throw new RuntimeCryptoException("Message is not encrypted");
        }
        return envelopedData;
    }

    /**
     * Расшифровать файл ключом обмена получателя на устройстве
     *
     * senderExchCert - сертификат обмена отправителя
     */
    public byte[] getDecryptedFile(CryptoObject cryptoObject, String pass, X509Certificate senderExchCert, int i)
            throws Exception {
        // The sender's key is the same for every recipient info, so it is converted once before
        // the loop.
        byte[] senderKey = publicKey(senderExchCert);
        // For each recipient info, every device key pair with a certificate is compared by issuer
        // and serial. The first match agrees the kek with the stored ukm, unwraps the content key
        // and decrypts the whole file sequence.
        Enumeration recipientInfos = getEnvelopedData().enveloped.getRecipientInfos().getObjects();
        while (recipientInfos.hasMoreElements()) {
            KeyAgreeRecipientInfo kari = (KeyAgreeRecipientInfo) RecipientInfo.getInstance(recipientInfos.nextElement()).getInfo();
            // Only the first encrypted key per recipient info is read, matching encrypt, which
            // writes exactly one.
            RecipientEncryptedKey rek = RecipientEncryptedKey.getInstance(kari.getRecipientEncryptedKeys().getObjectAt(0));
            IssuerAndSerialNumber rid = rek.getIdentifier().getIssuerAndSerialNumber();
            // Fetched again for each recipient info because an Enumeration can be walked only
            // once.
            Enumeration<JCEKeyPair> keyPairs = cryptoObject.getKeyList(pass);
            while (keyPairs.hasMoreElements()) {
                JCEKeyPair keyPair = keyPairs.nextElement();
                // Pairs without a certificate blob are skipped, as there is nothing to compare
                // with the recipient ID.
                if (keyPair.getCertBlob() == null || !issuerAndSerial(certificate(keyPair)).equals(rid)) {
                    continue;
                }
                byte[] kek = cryptoObject.makeDH(keyPair.getPrivateKey(), senderKey,
                        kari.getUserKeyingMaterial().getOctets());
                Cipher unwrap = Cipher.getInstance("AESWrap");
                unwrap.init(Cipher.UNWRAP_MODE, new SecretKeySpec(kek, "AES"));
                byte[] cek = unwrap.unwrap(rek.getEncryptedKey().getOctets(), "AES", Cipher.SECRET_KEY).getEncoded();

                EncryptedContentInfo eci = getEnvelopedData().enveloped.getEncryptedContentInfo();
                byte[] iv = ASN1OctetString.getInstance(eci.getContentEncryptionAlgorithm().getParameters()).getOctets();
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(cek, "AES"), new IvParameterSpec(iv));
                byte[] plain = cipher.doFinal(eci.getEncryptedContent().getOctets());
                ASN1Sequence data = (ASN1Sequence) new ASN1InputStream(plain).readObject();
                // i indexes the decrypted file sequence in the order files were added; every call
                // decrypts the whole sequence again.
                return ASN1OctetString.getInstance(data.getObjectAt(i)).getOctets();
            }
        }
        // Reached when no recipient's issuer and serial matches a certificate on the device.
        throw new RuntimeCryptoException("The device has no key of the message recipients");
    }

    /**
     * Сведения о шифровании сообщения: отправитель и получатели
     */
    public static class VistaEnvelopedData {
        private EnvelopedData enveloped;
        private X509CertificateStructure senderCert;

        VistaEnvelopedData(EnvelopedData enveloped) {
            this.enveloped = enveloped;
            // The first originatorInfo certificate is taken as the sender's exchange certificate,
            // the position encrypt writes it to; a missing originatorInfo makes construction
            // throw.
            this.senderCert = X509CertificateStructure.getInstance(
                    enveloped.getOriginatorInfo().getCertificates().getObjectAt(0));
        }

        public String getExchSenderName() {
            return senderCert.getSubject().toString();
        }

        public byte[] getExchSenderSn() {
            // Two's-complement bytes from BigInteger, so a serial whose top bit is set gains a
            // leading zero byte.
            return senderCert.getSerialNumber().getValue().toByteArray();
        }

        /**
         * One entry per recipient info, from its first encrypted key, in the set's enumeration
         * order.
         */
        private List<IssuerAndSerialNumber> recipients() {
            List<IssuerAndSerialNumber> list = new ArrayList<IssuerAndSerialNumber>();
            Enumeration e = enveloped.getRecipientInfos().getObjects();
            while (e.hasMoreElements()) {
                KeyAgreeRecipientInfo kari = (KeyAgreeRecipientInfo) RecipientInfo.getInstance(e.nextElement()).getInfo();
                list.add(RecipientEncryptedKey.getInstance(kari.getRecipientEncryptedKeys().getObjectAt(0))
                        .getIdentifier().getIssuerAndSerialNumber());
            }
            return list;
        }

        /** Издатели сертификатов получателей */
        public List<X509Name> getRecipientsNames() {
            List<X509Name> names = new ArrayList<X509Name>();
            for (IssuerAndSerialNumber iasn : recipients()) {
                // These are the issuer names from each recipient ID, not the recipients' subjects.
                names.add(X509Name.getInstance(iasn.getName().getDERObject()));
            }
            return names;
        }

        /**
         * Same order as getRecipientsNames, so index i of both lists describes one recipient.
         */
        public List<BigInteger> getRecipientsSerialNumbers() {
            List<BigInteger> serials = new ArrayList<BigInteger>();
            for (IssuerAndSerialNumber iasn : recipients()) {
                serials.add(iasn.getSerialNumber().getValue());
            }
            return serials;
        }
    }
}
