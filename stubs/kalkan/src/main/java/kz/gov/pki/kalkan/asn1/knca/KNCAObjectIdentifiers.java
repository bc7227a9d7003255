/*
 * Part of the Kalkan provider stand-in (stubs/kalkan): the KZ object identifiers that the code uses.
 */
package kz.gov.pki.kalkan.asn1.knca;

import org.bouncycastle.asn1.DERObjectIdentifier;

public interface KNCAObjectIdentifiers
{
    /** GOST 34.311-95 digest. */
    DERObjectIdentifier gost34311_95 = new DERObjectIdentifier("1.2.398.3.10.1.3.1");

    /** GOST 34.310-2004 signature with the GOST 34.311-95 digest. */
    DERObjectIdentifier gost34311_95_with_gost34310_2004 = new DERObjectIdentifier("1.2.398.3.10.1.1.1.2");

    /** Time-stamp policy of the GOST time-stamp service. */
    DERObjectIdentifier tsa_gost_policy = new DERObjectIdentifier("1.2.398.3.3.2.6.1");
}
