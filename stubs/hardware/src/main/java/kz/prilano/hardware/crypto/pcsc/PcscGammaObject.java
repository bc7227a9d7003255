/*
 * Stand-in for a token device (stubs/hardware, see README): works on a token folder, see FolderToken.
 */
package kz.prilano.hardware.crypto.pcsc;

import java.util.Map;

import kz.security.stubs.hardware.FolderToken;

/** A GOST token reached through PC/SC. */
public class PcscGammaObject extends FolderToken {
    /** Readers with a GOST device: reader name to device name. */
    public static Map<String, String> devices() {
        return devices("GOST");
    }
}
