/*
 * Part of the Kalkan provider stand-in (stubs/kalkan): the Kalkan token key stores (AKKaztokenStore ...) over
 * the token folders (see AKToken). The load stream carries the reader's name, as Streams.fromString makes it;
 * every change is written to the token at once, and store(null, password) sets the token's password.
 */
package kz.gov.pki.kalkan.jce.provider;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Collections;

import kz.gov.pki.kalkan.pcsc.TokenDispatcher;
import kz.gov.pki.kalkan.pcsc.tokens.AKToken;

import org.bouncycastle.util.io.Streams;

public class TokenKeyStore extends SunKeyStore
{
    private final String storeName;
    private AKToken token;

    protected TokenKeyStore(String storeName)
    {
        super("PKCS12");
        this.storeName = storeName;
    }

    public static class Kaztoken extends TokenKeyStore { public Kaztoken() { super("AKKaztokenStore"); } }
    public static class KZIDCard extends TokenKeyStore { public KZIDCard() { super("AKKZIDCardStore"); } }
    public static class EToken72K extends TokenKeyStore { public EToken72K() { super("AKEToken72KStore"); } }
    public static class EToken5110 extends TokenKeyStore { public EToken5110() { super("AKEToken5110Store"); } }
    public static class JaCarta extends TokenKeyStore { public JaCarta() { super("AKJaCartaStore"); } }
    public static class AKey extends TokenKeyStore { public AKey() { super("AKAKEYStore"); } }

    /** Writes a key made on the token (see KalkanKeyPairGenerator); its certificate comes later. */
    static void putKey(String readerName, String alias, PrivateKey key) throws Exception
    {
        AKToken token = new AKToken(readerName);
        TokenKeyStore ks = new TokenKeyStore(token.getType());
        ks.engineLoad(new ByteArrayInputStream(readerName.getBytes(StandardCharsets.UTF_8)), null);
        ks.engineSetKeyEntry(alias, key, token.getPassword(), new Certificate[] { null });
    }

    public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException
    {
        String readerName = new String(Streams.readAll(stream), StandardCharsets.UTF_8);
        token = TokenDispatcher.INSTANCE.instantiateToken(storeName, readerName, password);
        // The token is dropped from the dispatcher at once; this store keeps its own reference to
        // it for every later write.
        TokenDispatcher.INSTANCE.removeToken(token);
        reload();
    }

    private void reload() throws IOException, NoSuchAlgorithmException, CertificateException
    {
        if (token.getKeysFile().isFile())
        {
            InputStream in = new FileInputStream(token.getKeysFile());
            try
            {
                super.engineLoad(in, token.getPassword());
            }
            finally
            {
                in.close();
            }
        }
        else
        {
            super.engineLoad(null, token.getPassword());
        }
    }

    private void save() throws KeyStoreException
    {
        try
        {
            OutputStream out = new FileOutputStream(token.getKeysFile());
            try
            {
                super.engineStore(out, token.getPassword());
            }
            finally
            {
                out.close();
            }
        }
        catch (Exception e)
        {
            throw new KeyStoreException("WRITE_BINARY: " + e.getMessage(), e);
        }
    }

    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException
    {
        // The password argument is ignored in this stub: the key is always protected with the
        // token's password, whereas a JCA key store protects it with the one given.
        super.engineSetKeyEntry(alias, key, token.getPassword(), chain);
        save();
    }

    /** The certificate goes to the key it belongs to: the alias, or the key whose alias ends with it (an ID card's). */
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException
    {
        String keyAlias = alias;
        for (String a : Collections.list(engineAliases()))
        {
            // Only an alias not already in the store is matched by suffix; among several key
            // aliases ending with it, the last one listed wins.
            if (!engineContainsAlias(alias) && a.endsWith(alias) && engineIsKeyEntry(a))
            {
                keyAlias = a;
            }
        }
        super.engineSetCertificateEntry(keyAlias, cert);
        save();
    }

    public void engineDeleteEntry(String alias) throws KeyStoreException
    {
        super.engineDeleteEntry(alias);
        save();
    }

    public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException
    {
        if (stream != null)
        {
            super.engineStore(stream, password);
            return;
        }
        // the changes are on the token already: read them back, then set the new password if one is given
        reload();
        if (password != null)
        {
            try
            {
                OutputStream out = new FileOutputStream(token.getKeysFile());
                try
                {
                    super.engineStore(out, password);
                }
                finally
                {
                    out.close();
                }
            }
            catch (IOException e)
            {
                throw new IOException("CHANGEPIN_FAILURE: " + e.getMessage(), e);
            }
            token.setPassword(password);
        }
    }
}
