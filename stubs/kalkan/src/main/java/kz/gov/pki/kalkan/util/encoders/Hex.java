/*
 * Part of the Kalkan provider stand-in (stubs/kalkan): BouncyCastle's Hex (relocated to BCHex by the
 * build) with the string form that Kalkan adds.
 */
package kz.gov.pki.kalkan.util.encoders;

public class Hex extends org.bouncycastle.util.encoders.Hex
{
    public static String encodeStr(byte[] data)
    {
        return new String(encode(data));
    }
}
