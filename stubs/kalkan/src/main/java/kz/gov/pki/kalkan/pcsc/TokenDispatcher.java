/*
 * Part of the Kalkan provider stand-in (stubs/kalkan): opens the token of a given kind in a reader of the
 * token folders (see AKToken) and keeps the tokens opened until they are removed.
 */
package kz.gov.pki.kalkan.pcsc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kz.gov.pki.kalkan.pcsc.tokens.AKToken;

public enum TokenDispatcher
{
    INSTANCE;

    private final List<AKToken> tokens = new ArrayList<AKToken>();

    /** storeName is the Kalkan storage name (AKKaztokenStore...); a null password opens the token's public part. */
    public synchronized AKToken instantiateToken(String storeName, String readerName, char[] password) throws IOException
    {
        AKToken token = new AKToken(readerName);
        if (!token.getType().equals(storeName))
        {
            throw new IOException("SELECT: the reader " + readerName + " holds no " + storeName + " token");
        }
        token.checkPassword(password);
        tokens.add(token);
        return token;
    }

    public synchronized void removeToken(AKToken token)
    {
        tokens.remove(token);
    }
}
