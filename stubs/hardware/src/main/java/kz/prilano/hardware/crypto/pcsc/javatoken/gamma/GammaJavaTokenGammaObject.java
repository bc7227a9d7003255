/*
 * Stand-in for a token device (stubs/hardware, see README): works on a token folder, see FolderToken.
 */
package kz.prilano.hardware.crypto.pcsc.javatoken.gamma;

import kz.prilano.hardware.crypto.pcsc.PcscGammaObject;

public class GammaJavaTokenGammaObject extends PcscGammaObject {
}
