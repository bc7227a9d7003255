package kz.prilano.hardware.jce;

/**
 * Открытый ключ на устройстве
 */
public class JCEPublicKey {
    /** Значение ключа (ГОСТ: X и Y по 32 байта, RSA: модуль) */
    private byte[] pKey;

    public JCEPublicKey(byte[] pKey) {
        this.pKey = pKey;
    }

    public byte[] getpKey() {
        return pKey;
    }
}
