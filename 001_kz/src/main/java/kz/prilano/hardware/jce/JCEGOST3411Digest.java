/*
 * Adapts GOST3411Digest to the standard MessageDigest API: each engine method forwards to the one
 * wrapped digest instance, so update, digest and reset act on its shared state.
 */
package kz.prilano.hardware.jce;

import java.security.MessageDigest;

import kz.prilano.hardware.crypto.GOST3411Digest;

/**
 * Класс для вычисления хэш-суммы
 *
 */
public class JCEGOST3411Digest extends MessageDigest {
    /** Хэш */
    private GOST3411Digest gost3411Digest =
      new GOST3411Digest();

    protected JCEGOST3411Digest(String algorithm){
        super(algorithm);

        gost3411Digest.reset();
    }

    protected void engineUpdate(byte input) {
        gost3411Digest.update(input);
    }

    protected void engineUpdate(byte[] input, int offset, int len) {
        gost3411Digest.update(input, offset, len);
    }

    /**
     * The result always has the fixed 32-byte length, and doFinal fills it from offset 0.
     */
    protected byte[] engineDigest() {
        byte[] ret = new byte[32];

        gost3411Digest.doFinal(ret, 0);

        return ret;
    }

    protected void engineReset() {
        gost3411Digest.reset();
    }
}
