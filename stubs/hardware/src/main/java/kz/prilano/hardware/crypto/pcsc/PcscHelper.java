/*
 * Stand-in for a token device (stubs/hardware, see README): works on a token folder, see FolderToken.
 */
package kz.prilano.hardware.crypto.pcsc;

import kz.prilano.hardware.jce.CryptoObject;

public class PcscHelper {
    public static boolean isPcscGammaObject(CryptoObject cryptoObject) {
        return cryptoObject instanceof PcscGammaObject;
    }
}
