/*
 * Part of the Kalkan provider stand-in (stubs/kalkan): asks a key pair generator to make the key on a token,
 * in the reader named by container, under the given alias.
 */
package kz.gov.pki.kalkan.pcsc.generators;

import java.security.spec.AlgorithmParameterSpec;

public class AKAlgorithmParameterSpec implements AlgorithmParameterSpec
{
    private final String container;
    private final String alias;
    private int keyLength;

    public AKAlgorithmParameterSpec(String container, String alias, int keyLength)
    {
        this.container = container;
        this.alias = alias;
        this.keyLength = keyLength;
    }

    public String getContainer()
    {
        return container;
    }

    public String getAlias()
    {
        return alias;
    }

    public int getKeyLength()
    {
        return keyLength;
    }

    public void setKeyLength(int keyLength)
    {
        this.keyLength = keyLength;
    }
}
