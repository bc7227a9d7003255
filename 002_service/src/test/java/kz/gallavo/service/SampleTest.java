/*
 * Runs Sample.main with System.out captured and checks what it prints. It then signs a fixed hash
 * with a fixed key, recovers the nonce from the signature, and checks that neither the key, the
 * nonce nor their products appear in the printed text. Last, it checks the UtilCM hex and byte
 * helpers on fixed values.
 */
package kz.gallavo.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;

import org.junit.jupiter.api.Test;

import kz.gov.pki.kalkan.util.encoders.Hex;

class SampleTest
{
    @Test
    void sampleSignsAndChecksOnTheCurve()
    {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush is on, so every println is already in the buffer when toString reads it.
        System.setOut(new PrintStream(out, true));
        try
        {
            Sample.main(new String[0]);
        }
        finally
        {
            // Restored in finally, so a main that throws does not leave later tests printing into
            // this buffer.
            System.setOut(old);
        }
        String text = out.toString();
        // The captured text is passed as the failure message, so a miss shows everything that was
        // printed.
        assertTrue(text.contains("result 0: true"), text);
        assertTrue(text.contains("result 5: true"), text);
        assertTrue(text.contains("B: 00a6"), text);
    }

    @Test
    void signingPrintsNeitherTheKeyNorTheNonce()
    {
        // The first byte 0x05 is below 0x80, so the signed BigInteger constructor still gives a
        // positive key.
        BigInteger d = new BigInteger(Hex.decode("05412d501ac14e4b5ed946a4984e852ab7311ec5e68899b5ae928bbcb5e6320f"));
        byte[] hash = Hex.decode("fca815bfddb48c99b35f12febcd9322739ef7a8a1e3056cf4892d89d7fc97040");
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        BigInteger[] rs;
        try
        {
            Sample.main(new String[0]);
            // Both calls run inside the captured block, so output from main and from signing is
            // searched alike.
            rs = Sample.generateSignature(hash, d);
        }
        finally
        {
            System.setOut(old);
        }
        byte[] rev = new byte[hash.length];
        for (int i = 0; i < hash.length; i++)
            rev[i] = hash[hash.length - 1 - i];
        // The hash is read reversed and unsigned; its last bytes d8 9d 7f c9 70 40 make e begin
        // 0x4070c97f9dd8.
        BigInteger e = new BigInteger(1, rev);
        BigInteger n = Sample.ecParams.getN();
        // s = k*e + d*r mod n gives the nonce k back
        BigInteger k = rs[1].subtract(d.multiply(rs[0])).multiply(e.modInverse(n)).mod(n);
        String text = out.toString().toLowerCase();
        // BigInteger.toString(16) gives lowercase hex without leading zeros, so the output was
        // lowercased at 64 to match it. Both products are checked as well as d and k, since
        // printing either would also give the key away.
        for (BigInteger secret : new BigInteger[] { d, k, k.multiply(e), d.multiply(rs[0]) })
            assertFalse(text.contains(secret.toString(16)), secret.toString(16) + " in\n" + text);
    }

    @Test
    void utilConversions()
    {
        byte[] bytes = UtilCM.hex2array("0a12ff80");
        assertEquals("0A12FF80", UtilCM.array2hex(bytes));
        // The expected values show byteToInt reading 0a 12 ff 80 high byte first as 0x0a12ff80,
        // while intToByte writes low byte first, so the byte-reversed constant 0x80ff120a gives
        // the same four bytes.
        assertEquals(0x0a12ff80, UtilCM.byteToInt(bytes, 0, 1));
        assertArrayEquals(bytes, UtilCM.intToByte(0x80ff120a, 0));
        assertArrayEquals(new byte[] { 2, 1, 5, 4, 3 }, UtilCM.revertParts(new byte[] { 1, 2, 3, 4, 5 }, 0, 5));
        assertArrayEquals(new byte[] { (byte) 0x80, (byte) 0xff }, UtilCM.copyByte(bytes, 2, 2, 0));
    }
}
