/*
 * Stand-in for a token device (stubs/hardware, see README): works on a token folder, see FolderToken.
 */
package kz.prilano.hardware.crypto.pcsc.jacarta.aladdin;

import kz.prilano.hardware.crypto.pcsc.PcscGammaObject;

public class AladdinJaCartaHelper {
    public static PcscGammaObject createAladdinJaCartaGammaObject() {
        return new PcscGammaObject();
    }
}
