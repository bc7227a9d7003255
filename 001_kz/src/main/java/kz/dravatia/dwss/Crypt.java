package kz.dravatia.dwss;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import org.apache.log4j.Logger;

/**
 * Шифрует данные для портала его открытым ключом (RSA), результат в Base64.
 */
public class Crypt {
    private static final Logger log = Logger.getLogger(Crypt.class.getName());
    /** Открытый ключ портала (X.509 SubjectPublicKeyInfo, Base64). */
    private static final String sPortalKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA5Eu0i7n7ZYhcEkzt4BGubKMjmMWoBddLDBOW7BGiLTqGt7HC4N8lwVfUvisAR0gptCqCW7tIEQPOP9W0a8tnKbmbVUSBLETq0eSjBdWK14f5Ana+O4f42eK330QZhUXQ9UVV6mxoIVJWv2/l+mqExURENCSFLW85nzjcR8Q4nRooB4O309szqMrs7uLLlbAA1ZQFkWf9kJNMeDRV4FWstdpA3+ZxGapP5Bna5f2YLbyLQELYBwYQiXsBX2YAIDdVQrpAgjsaixOwdL5wCvWY5RlL9PsLlOkwXe4F5nmUjKmesiLaFDX35mXE4hUEEVL/kUmY6I03K2Rtk7IzONlDHwIDAQAB";

    /**
     * Returns "" when the data can't be encrypted; the portal then refuses the request.
     */
    public String encrypt(byte[] aData) {
        try {
            PublicKey oKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(sPortalKey)));
            Cipher oCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            oCipher.init(Cipher.ENCRYPT_MODE, oKey);
            return Base64.getEncoder().encodeToString(oCipher.doFinal(aData));
        } catch (Exception ex) {
            log.error("encrypt", ex);
            return "";
        }
    }
}
