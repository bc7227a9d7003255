package kz.prilano.hardware.jce;

import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * Подпись данных ключом устройства
 */
public class JCESignature {
    private CryptoObject cryptoObject;
    private JCEPrivateKey privateKey;

    public JCESignature(CryptoObject cryptoObject, JCEPrivateKey privateKey) {
        this.cryptoObject = cryptoObject;
        this.privateKey = privateKey;
    }

    /**
     * Подписать данные: возвращает "algorithmIdentifier" и "signature" (как CryptoObject.generateSignature)
     *
     * tbs - подписываемые данные
     */
    public Map sign(byte[] tbs) throws NoSuchAlgorithmException {
        return cryptoObject.generateSignature(tbs, privateKey, false);
    }
}
