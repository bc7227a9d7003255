/*
 * Part of the Kalkan provider stand-in (stubs/kalkan): BouncyCastle's X509Name (relocated to BCX509Name by
 * the build) with the short name G for the given name (the middle name in KZ certificates) that Kalkan adds
 * (also read in a name given as text).
 */
package kz.gov.pki.kalkan.asn1.x509;

import java.util.Hashtable;

import org.bouncycastle.asn1.DERObjectIdentifier;

public class X509Name extends org.bouncycastle.asn1.x509.X509Name
{
    public static final DERObjectIdentifier G = GIVENNAME;

    private static final Hashtable LOOKUP = new Hashtable(DefaultLookUp);

    static
    {
        LOOKUP.put("g", G);
    }

    public X509Name(String dirName)
    {
        super(false, LOOKUP, dirName);
    }
}
