package kz.prilano.hardware.jce;

/**
 * Ключевая пара на устройстве с сертификатом
 */
public class JCEKeyPair {
    private JCEPrivateKey privateKey;
    private JCEPublicKey publicKey;
    /** Сертификат (DER, PKCS#7 или сжатый gzip), null если не записан */
    private byte[] certBlob;

    public JCEKeyPair(JCEPrivateKey privateKey, JCEPublicKey publicKey, byte[] certBlob) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        this.certBlob = certBlob;
    }

    public JCEPrivateKey getPrivateKey() {
        return privateKey;
    }

    public JCEPublicKey getPublicKey() {
        return publicKey;
    }

    public byte[] getCertBlob() {
        return certBlob;
    }
}
