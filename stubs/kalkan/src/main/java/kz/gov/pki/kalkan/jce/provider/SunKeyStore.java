/*
 * Part of the Kalkan provider stand-in (stubs/kalkan): the PKCS12 and JKS key stores hand on to the
 * JDK's own, which read what today's keytool writes.
 */
package kz.gov.pki.kalkan.jce.provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

public class SunKeyStore extends KeyStoreSpi
{
    private final KeyStore store;

    protected SunKeyStore(String type)
    {
        try
        {
            store = KeyStore.getInstance(type, "SUN");
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    public static class PKCS12 extends SunKeyStore
    {
        public PKCS12()
        {
            super("PKCS12");
        }
    }

    public static class JKS extends SunKeyStore
    {
        public JKS()
        {
            super("JKS");
        }
    }

    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException
    {
        try
        {
            return store.getKey(alias, password);
        }
        catch (KeyStoreException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public Certificate[] engineGetCertificateChain(String alias)
    {
        try
        {
            return store.getCertificateChain(alias);
        }
        catch (KeyStoreException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public Certificate engineGetCertificate(String alias)
    {
        try
        {
            return store.getCertificate(alias);
        }
        catch (KeyStoreException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public Date engineGetCreationDate(String alias)
    {
        try
        {
            return store.getCreationDate(alias);
        }
        catch (KeyStoreException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException
    {
        store.setKeyEntry(alias, key, password, chain);
    }

    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException
    {
        store.setKeyEntry(alias, key, chain);
    }

    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException
    {
        store.setCertificateEntry(alias, cert);
    }

    public void engineDeleteEntry(String alias) throws KeyStoreException
    {
        store.deleteEntry(alias);
    }

    public Enumeration<String> engineAliases()
    {
        try
        {
            return store.aliases();
        }
        catch (KeyStoreException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public boolean engineContainsAlias(String alias)
    {
        try
        {
            return store.containsAlias(alias);
        }
        catch (KeyStoreException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public int engineSize()
    {
        try
        {
            return store.size();
        }
        catch (KeyStoreException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public boolean engineIsKeyEntry(String alias)
    {
        try
        {
            return store.isKeyEntry(alias);
        }
        catch (KeyStoreException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public boolean engineIsCertificateEntry(String alias)
    {
        try
        {
            return store.isCertificateEntry(alias);
        }
        catch (KeyStoreException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public String engineGetCertificateAlias(Certificate cert)
    {
        try
        {
            return store.getCertificateAlias(cert);
        }
        catch (KeyStoreException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException
    {
        try
        {
            store.store(stream, password);
        }
        catch (KeyStoreException e)
        {
            throw new IOException(e);
        }
    }

    public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException
    {
        store.load(stream, password);
    }
}
