/*
 * Part of the Kalkan provider stand-in (stubs/kalkan): BouncyCastle's CMSSignedDataGenerator (relocated
 * to BCCMSSignedDataGenerator by the build) with the KZ GOST digest name that Kalkan adds.
 */
package kz.gov.pki.kalkan.jce.provider.cms;

public class CMSSignedDataGenerator extends org.bouncycastle.cms.CMSSignedDataGenerator
{
    public static final String DIGEST_GOST34311_95 = "1.2.398.3.10.1.3.1";
}
