/*
 * Part of the Kalkan provider stand-in (stubs/kalkan): the PKCS12 and JKS key stores hand on to the
 * JDK's own, which read what today's keytool writes. A key entry set before its certificate exists (chain
 * {null}) is kept with a placeholder certificate, which is hidden again and replaced by setCertificateEntry.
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
import java.security.cert.X509Certificate;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;

public class SunKeyStore extends KeyStoreSpi
{
    private static final X500Principal NO_CERTIFICATE = new X500Principal("CN=no certificate yet");
    private static X509Certificate noCertificate;

    private final KeyStore store;
    /** The password the key entries are protected with. */
    private char[] password;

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

    private static synchronized X509Certificate noCertificate() throws KeyStoreException
    {
        if (noCertificate == null)
        {
            try
            {
                KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
                kpg.initialize(1024);
                java.security.KeyPair pair = kpg.generateKeyPair();
                X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
                gen.setSerialNumber(BigInteger.ONE);
                gen.setIssuerDN(NO_CERTIFICATE);
                gen.setSubjectDN(NO_CERTIFICATE);
                gen.setNotBefore(new Date(0));
                gen.setNotAfter(new Date(0));
                gen.setPublicKey(pair.getPublic());
                gen.setSignatureAlgorithm("SHA256withRSA");
                noCertificate = gen.generate(pair.getPrivate());
            }
            catch (Exception e)
            {
                throw new KeyStoreException(e);
            }
        }
        return noCertificate;
    }

    private static boolean isNoCertificate(Certificate cert)
    {
        return cert instanceof X509Certificate && ((X509Certificate)cert).getSubjectX500Principal().equals(NO_CERTIFICATE);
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
            Certificate[] chain = store.getCertificateChain(alias);
            // The JDK store hands back whatever chain it holds, placeholder included; this stub
            // answers null for a key still waiting for its certificate, and engineGetCertificate
            // below does the same for the placeholder.
            return chain != null && isNoCertificate(chain[0]) ? null : chain;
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
            Certificate cert = store.getCertificate(alias);
            return isNoCertificate(cert) ? null : cert;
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
        // The JDK KeyStore refuses a private key that comes without a certificate chain. This stub
        // stores it with a self-signed placeholder instead: a 1024-bit RSA certificate that is
        // built once and shared by every store.
        if (chain == null || chain.length == 0 || chain[0] == null)
        {
            chain = new Certificate[] { noCertificate() };
        }
        store.setKeyEntry(alias, key, password, chain);
        this.password = password;
    }

    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException
    {
        store.setKeyEntry(alias, key, chain);
    }

    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException
    {
        if (store.isKeyEntry(alias) && isNoCertificate(store.getCertificate(alias)))
        {
            try
            {
                // The JDK PKCS12 and JKS stores throw when a certificate entry is set on an alias
                // that holds a key. Here a key that has only the placeholder takes the certificate
                // as its one-element chain. The key is read and protected again with the password
                // remembered from the last load or setKeyEntry.
                store.setKeyEntry(alias, store.getKey(alias, password), password, new Certificate[] { cert });
            }
            catch (Exception e)
            {
                throw new KeyStoreException(e);
            }
            return;
        }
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
            // Storing the JDK store under a new password changes only its integrity password, and
            // each key keeps its own password. This stub also protects every key entry again with
            // the new password, reading each key with the password it last remembered.
            if (this.password != null && password != null && !Arrays.equals(this.password, password))
            {
                // a new password: the keys are protected with it too
                for (String alias : Collections.list(store.aliases()))
                {
                    if (store.isKeyEntry(alias))
                    {
                        store.setKeyEntry(alias, store.getKey(alias, this.password), password, store.getCertificateChain(alias));
                    }
                }
                this.password = password;
            }
            store.store(stream, password);
        }
        catch (KeyStoreException | UnrecoverableKeyException e)
        {
            throw new IOException(e);
        }
    }

    public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException
    {
        store.load(stream, password);
        this.password = password;
    }
}
