package kz.prilano.hardware.crypto.software;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

import kz.prilano.hardware.asn1.cryptopro.ECGOST3410NamedCurves;
import kz.prilano.hardware.crypto.params.ECDomainParameters;
import kz.prilano.hardware.crypto.params.ECPublicKeyParameters;
import kz.prilano.hardware.crypto.signers.ECGOST3410Signer;
import kz.prilano.hardware.jce.CryptoObject;
import kz.prilano.hardware.jce.exception.JCEHardwareException;
import kz.prilano.hardware.util.UtilCM;

/**
 * Программная проверка подписи ГОСТ 34.310 и RSA.
 * ГОСТ: открытый ключ - X и Y по 32 байта (старшим байтом вперед), хэш - инвертированный хэш ГОСТ 34.311
 * (как его подписывает устройство), подпись - s и r по 32 байта (старшим байтом вперед, как в CMS).
 * RSA: открытый ключ - модуль (экспонента 65537), хэш - DigestInfo, подпись PKCS#1.
 */
public abstract class SignatureVerifier {

    /** Параметры кривой ГОСТ 34.310 */
    public static final ECDomainParameters GOST_PARAMS = ECGOST3410NamedCurves.getByName("GostR3410-2001-CryptoPro-A");

    public static SignatureVerifier getInstance(String algorithm) {
        if (CryptoObject.GOST.equals(algorithm)) {
            return new SignatureVerifier() {
                public boolean verify(byte[] publicKey, byte[] hash, byte[] signature) {
                    if (publicKey.length != 64 || signature.length != 64) {
                        return false;
                    }
                    ECPublicKeyParameters key = new ECPublicKeyParameters(GOST_PARAMS.getCurve().createPoint(
                            new BigInteger(1, UtilCM.copyByte(publicKey, 0, 32)),
                            new BigInteger(1, UtilCM.copyByte(publicKey, 32, 32)), false), GOST_PARAMS);
                    ECGOST3410Signer signer = new ECGOST3410Signer();
                    signer.init(false, key);
                    // ECGOST3410Signer читает хэш младшим байтом вперед
                    return signer.verifySignature(UtilCM.inverseByte(hash),
                            new BigInteger(1, UtilCM.copyByte(signature, 32, 32)),
                            new BigInteger(1, UtilCM.copyByte(signature, 0, 32)));
                }
            };
        } else if (CryptoObject.RSA.equals(algorithm)) {
            return new SignatureVerifier() {
                public boolean verify(byte[] publicKey, byte[] hash, byte[] signature) {
                    try {
                        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                                new RSAPublicKeySpec(new BigInteger(1, publicKey), BigInteger.valueOf(65537)));
                        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                        cipher.init(Cipher.DECRYPT_MODE, key);
                        return Arrays.equals(cipher.doFinal(signature), hash);
                    } catch (Exception ex) {
                        return false;
                    }
                }
            };
        }
        throw new JCEHardwareException("Unknown algorithm: " + algorithm);
    }

    /**
     * Проверка подписи
     *
     * publicKey - открытый ключ
     * hash - хэш
     * signature - подпись
     */
    public abstract boolean verify(byte[] publicKey, byte[] hash, byte[] signature);
}
