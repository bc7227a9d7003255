/*
 * Stand-in for the Kalkan crypto provider (stubs/kalkan, see README). It is written against the
 * BouncyCastle 1.46 names; the build relocates them to kz.gov.pki.kalkan, so this provider holds
 * the relocated BouncyCastle services under the name KALKAN.
 */
package kz.gov.pki.kalkan.jce.provider;

import java.security.Provider;
import java.util.Map;

import kz.gov.pki.kalkan.pcsc.TokenTerminalFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class KalkanProvider extends Provider
{
    public static final String PROVIDER_NAME = "KALKAN";

    /** KZ GOST 34.311-95 digest, served by the GOST 34.11 digest. */
    private static final String GOST34311_95 = "1.2.398.3.10.1.3.1";
    /** KZ GOST 34.310-2004 signature with GOST 34.311-95. */
    private static final String GOST34311_95_WITH_GOST34310_2004 = "1.2.398.3.10.1.1.1.2";

    public KalkanProvider()
    {
        super(PROVIDER_NAME, 1.0, "Kalkan provider stand-in on BouncyCastle 1.46");
        for (Map.Entry<Object, Object> e : new BouncyCastleProvider().entrySet())
        {
            put(e.getKey(), e.getValue());
        }
        put("Alg.Alias.MessageDigest." + GOST34311_95, "GOST3411");
        put("Alg.Alias.Signature." + GOST34311_95 + "withECGOST3410", "GOST3411withECGOST3410");
        put("Alg.Alias.Signature." + GOST34311_95 + "withGOST3410", "GOST3411withGOST3410");
        put("KeyStore.PKCS12", SunKeyStore.PKCS12.class.getName());
        put("KeyStore.JKS", SunKeyStore.JKS.class.getName());
        for (String type : new String[] { "Kaztoken:AKKaztokenStore", "KZIDCard:AKKZIDCardStore", "EToken72K:AKEToken72KStore",
                "EToken5110:AKEToken5110Store", "JaCarta:AKJaCartaStore", "AKey:AKAKEYStore" })
        {
            put("KeyStore." + type.split(":")[1], TokenKeyStore.class.getName() + "$" + type.split(":")[0]);
        }
        // key pairs and signatures under the signature OIDs the KNCA code asks for
        put("KeyPairGenerator.1.2.840.113549.1.1.5", KalkanKeyPairGenerator.RSA.class.getName());
        put("KeyPairGenerator.1.2.840.113549.1.1.11", KalkanKeyPairGenerator.RSA.class.getName());
        put("KeyPairGenerator." + GOST34311_95_WITH_GOST34310_2004, KalkanKeyPairGenerator.GOST.class.getName());
        put("KeyPairGenerator.1.2.643.2.2.3", KalkanKeyPairGenerator.GOST.class.getName());
        put("Alg.Alias.Signature." + GOST34311_95_WITH_GOST34310_2004, "GOST3411withECGOST3410");
        put("TerminalFactory.TOKENS", TokenTerminalFactory.class.getName());
    }
}
