/*
 * Part of the Kalkan provider stand-in (stubs/kalkan): BouncyCastle's CryptoPro identifiers (relocated to
 * BCCryptoProObjectIdentifiers by the build) with the name Kalkan gives the GOST 34.11-94 / 34.10 signature.
 */
package kz.gov.pki.kalkan.asn1.cryptopro;

import org.bouncycastle.asn1.DERObjectIdentifier;

public interface CryptoProObjectIdentifiers extends org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers
{
    DERObjectIdentifier gostR3411_94_with_gostR34310_2004 = gostR3411_94_with_gostR3410_2001;
}
