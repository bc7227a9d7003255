/*
 * Part of the Kalkan provider stand-in (stubs/kalkan): the key pair generators that Kalkan offers under the
 * signature OIDs. The KZ GOST 34.310-2004 parameters (and no parameters at all) map onto a BouncyCastle GOST
 * curve; an AKAlgorithmParameterSpec makes the key on a token of the token folders.
 */
package kz.gov.pki.kalkan.jce.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;

import kz.gov.pki.kalkan.pcsc.generators.AKAlgorithmParameterSpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class KalkanKeyPairGenerator extends KeyPairGeneratorSpi
{
    private static final String KZ_GOST_PARAMS = "Gost34310-2004-PKIGOVKZ-A";
    private static final String BC_GOST_PARAMS = "GostR3410-2001-CryptoPro-A";
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    private final boolean gost;
    private final KeyPairGenerator generator;
    private AKAlgorithmParameterSpec token;

    protected KalkanKeyPairGenerator(boolean gost)
    {
        this.gost = gost;
        try
        {
            generator = KeyPairGenerator.getInstance(gost ? "ECGOST3410" : "RSA", BC);
            if (gost)
            {
                generator.initialize(new ECGenParameterSpec(BC_GOST_PARAMS));
            }
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    public static class RSA extends KalkanKeyPairGenerator { public RSA() { super(false); } }
    public static class GOST extends KalkanKeyPairGenerator { public GOST() { super(true); } }

    public void initialize(int keysize, SecureRandom random)
    {
        if (!gost)
        {
            generator.initialize(keysize, random);
        }
    }

    public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException
    {
        if (params instanceof AKAlgorithmParameterSpec)
        {
            token = (AKAlgorithmParameterSpec)params;
            params = gost ? null : new java.security.spec.RSAKeyGenParameterSpec(token.getKeyLength(), java.security.spec.RSAKeyGenParameterSpec.F4);
        }
        if (gost && (params == null || (params instanceof ECGenParameterSpec && ((ECGenParameterSpec)params).getName().equals(KZ_GOST_PARAMS))))
        {
            params = new ECGenParameterSpec(BC_GOST_PARAMS);
        }
        generator.initialize(params, random);
    }

    public KeyPair generateKeyPair()
    {
        KeyPair pair = generator.generateKeyPair();
        if (token != null)
        {
            try
            {
                TokenKeyStore.putKey(token.getContainer(), token.getAlias(), pair.getPrivate());
            }
            catch (Exception e)
            {
                throw new IllegalStateException("GENKEYPAIR_FAILURE: " + e.getMessage(), e);
            }
        }
        return pair;
    }
}
