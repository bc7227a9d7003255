/*
 * Stand-in for a token device (stubs/hardware, see README): works on a token folder, see FolderToken.
 */
package kz.prilano.hardware.crypto.pkcs11;

import java.util.Map;

import kz.prilano.hardware.jce.CryptoObject;
import kz.security.stubs.hardware.FolderToken;

public class PKCS11Helper {
    /** A token reached through its PKCS#11 library. */
    static class PKCS11Object extends FolderToken {
    }

    /** Readers with an RSA device: reader name to device name. */
    public static Map<String, String> devices() {
        return FolderToken.devices("RSA");
    }

    public static CryptoObject createPKCS11GammaObject() {
        return new PKCS11Object();
    }

    public static CryptoObject createSafeNetGostObject() {
        return new PKCS11Object();
    }

    public static CryptoObject createJaCartaGostObject() {
        return new PKCS11Object();
    }

    public static boolean isPKCS11Object(CryptoObject cryptoObject) {
        return cryptoObject instanceof PKCS11Object;
    }
}
