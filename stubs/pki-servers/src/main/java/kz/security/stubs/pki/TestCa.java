/*
 * Stand-in for a certification authority (stubs/pki-servers, see README): a test CA on BouncyCastle 1.46
 * that the OCSP responder and the time-stamp authority stand-ins answer for. It keeps its key in DIR/ca.p12,
 * its certificate in DIR/certs/ca.cer (DIR/certs is the CA folder to give to the signing service) and its revoked
 * serials in DIR/revoked.txt.
 *
 *   TestCa DIR issue SUBJECT PASSWORD SIGALG OUT.p12   new key and certificate (SHA1withRSA, SHA256withRSA, GOST3411withECGOST3410)
 *   TestCa DIR revoke SERIAL                           SERIAL in hex, as the certificate carries it
 *   TestCa DIR request SIGALG REQ OUT.cer              a certificate for the PKCS#10 request in file REQ (DER or Base64),
 *                                                      with the extensions that the request asks for
 */
package kz.security.stubs.pki;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.Enumeration;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;

public class TestCa
{
    public static final String GOST_SIGNATURE = "GOST3411withECGOST3410";
    private static final char[] CA_PASSWORD = "ca".toCharArray();
    private static final long YEAR = 365L * 24 * 60 * 60 * 1000;

    static
    {
        if (Security.getProvider("BC") == null)
        {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    public final PrivateKey key;
    public final X509Certificate cert;
    private final File dir;

    private TestCa(File dir, PrivateKey key, X509Certificate cert)
    {
        this.dir = dir;
        this.key = key;
        this.cert = cert;
    }

    /** Loads the CA kept in dir, or creates one whose key suits sigAlg (RSA or GOST). */
    public static TestCa open(File dir, String sigAlg) throws Exception
    {
        File p12 = new File(dir, "ca.p12");
        KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
        if (p12.exists())
        {
            FileInputStream in = new FileInputStream(p12);
            try
            {
                ks.load(in, CA_PASSWORD);
            }
            finally
            {
                in.close();
            }
            return new TestCa(dir, (PrivateKey) ks.getKey("ca", CA_PASSWORD), (X509Certificate) ks.getCertificate("ca"));
        }
        dir.mkdirs();
        KeyPair pair = generateKeyPair(sigAlg);
        boolean gost = isGost(sigAlg);
        X500Principal name = new X500Principal(gost ? "CN=Test CA (GOST), O=Test, C=KZ" : "CN=Test CA (RSA), O=Test, C=KZ");
        X509V3CertificateGenerator gen = generator(name, name, pair.getPublic(), gost ? GOST_SIGNATURE : "SHA256withRSA", null);
        gen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
        gen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        gen.addExtension(X509Extensions.SubjectKeyIdentifier, false, new SubjectKeyIdentifierStructure(pair.getPublic()));
        X509Certificate cert = gen.generate(pair.getPrivate(), "BC");
        ks.load(null, null);
        ks.setKeyEntry("ca", pair.getPrivate(), CA_PASSWORD, new Certificate[] { cert });
        FileOutputStream out = new FileOutputStream(p12);
        try
        {
            ks.store(out, CA_PASSWORD);
        }
        finally
        {
            out.close();
        }
        new File(dir, "certs").mkdir();
        Files.write(new File(dir, "certs/ca.cer").toPath(), cert.getEncoded());
        return new TestCa(dir, pair.getPrivate(), cert);
    }

    public static boolean isGost(String sigAlg)
    {
        return sigAlg.toUpperCase().contains("GOST");
    }

    public static KeyPair generateKeyPair(String sigAlg) throws Exception
    {
        if (isGost(sigAlg))
        {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("ECGOST3410", "BC");
            kpg.initialize(new ECGenParameterSpec("GostR3410-2001-CryptoPro-A"), new SecureRandom());
            return kpg.generateKeyPair();
        }
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        return kpg.generateKeyPair();
    }

    /** A generator that leaves out the CA's own extensions of the OIDs in asked (null: none). */
    private static X509V3CertificateGenerator generator(X500Principal issuer, X500Principal subject, PublicKey pub, String sigAlg,
            final X509Extensions asked)
    {
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator()
        {
            @Override
            public void addExtension(DERObjectIdentifier oid, boolean critical, DEREncodable value)
            {
                if (asked == null || asked.getExtension(oid) == null)
                {
                    super.addExtension(oid, critical, value);
                }
            }
        };
        gen.setSerialNumber(new BigInteger(64, new SecureRandom()).abs().add(BigInteger.ONE));
        gen.setIssuerDN(issuer);
        gen.setSubjectDN(subject);
        gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        gen.setNotAfter(new Date(System.currentTimeMillis() + YEAR));
        gen.setPublicKey(pub);
        gen.setSignatureAlgorithm(sigAlg);
        return gen;
    }

    private static DistributionPoint point(String... uris)
    {
        GeneralName[] names = new GeneralName[uris.length];
        for (int i = 0; i < uris.length; i++)
        {
            names[i] = new GeneralName(GeneralName.uniformResourceIdentifier, uris[i]);
        }
        return new DistributionPoint(new DistributionPointName(new GeneralNames(new DERSequence(names))), null, null);
    }

    /**
     * Issues a certificate for pub signed with sigAlg. A signing certificate carries key usage, extended key
     * usage, CRL and delta-CRL points and the OCSP and issuer locations; a time-stamping one carries only the
     * critical time-stamping key purpose.
     */
    public X509Certificate issue(PublicKey pub, String subject, String sigAlg, boolean timeStamping) throws Exception
    {
        return issue(pub, subject, sigAlg, timeStamping, null);
    }

    /** As above, the extensions in asked (null: none) in place of the CA's own of the same OID. */
    private X509Certificate issue(PublicKey pub, String subject, String sigAlg, boolean timeStamping, X509Extensions asked) throws Exception
    {
        X509V3CertificateGenerator gen = generator(cert.getSubjectX500Principal(), new X500Principal(subject), pub, sigAlg, asked);
        gen.addExtension(X509Extensions.AuthorityKeyIdentifier, false, new AuthorityKeyIdentifierStructure(cert));
        gen.addExtension(X509Extensions.SubjectKeyIdentifier, false, new SubjectKeyIdentifierStructure(pub));
        if (timeStamping)
        {
            gen.addExtension(X509Extensions.ExtendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        }
        else
        {
            gen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
            gen.addExtension(X509Extensions.ExtendedKeyUsage, false, new ExtendedKeyUsage(new DERSequence(new KeyPurposeId[] {
                    KeyPurposeId.id_kp_clientAuth, KeyPurposeId.id_kp_emailProtection })));
            gen.addExtension(X509Extensions.CRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
                    point("http://crl.test.kz/ca.crl", "http://crl1.test.kz/ca.crl") }));
            gen.addExtension(X509Extensions.FreshestCRL, false, new CRLDistPoint(new DistributionPoint[] {
                    point("http://crl.test.kz/ca_d.crl", "http://crl1.test.kz/ca_d.crl") }));
            gen.addExtension(X509Extensions.AuthorityInfoAccess, false, new AuthorityInformationAccess(new DERSequence(new AccessDescription[] {
                    new AccessDescription(X509ObjectIdentifiers.ocspAccessMethod, new GeneralName(GeneralName.uniformResourceIdentifier, "http://ocsp.test.kz")),
                    new AccessDescription(X509ObjectIdentifiers.id_ad_caIssuers, new GeneralName(GeneralName.uniformResourceIdentifier, "http://ca.test.kz/ca.cer")) })));
        }
        for (Enumeration<?> e = asked == null ? null : asked.oids(); e != null && e.hasMoreElements();)
        {
            DERObjectIdentifier oid = (DERObjectIdentifier) e.nextElement();
            gen.addExtension(oid, asked.getExtension(oid).isCritical(), asked.getExtension(oid).getValue().getOctets());
        }
        return gen.generate(key, "BC");
    }

    /** Makes a key pair, issues its certificate and writes both to a PKCS#12 file under the alias "key". */
    public X509Certificate issueKeyFile(String subject, String password, String sigAlg, File out) throws Exception
    {
        KeyPair pair = generateKeyPair(sigAlg);
        X509Certificate userCert = issue(pair.getPublic(), subject, sigAlg, false);
        KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
        ks.load(null, null);
        ks.setKeyEntry("key", pair.getPrivate(), password.toCharArray(), new Certificate[] { userCert, cert });
        FileOutputStream fos = new FileOutputStream(out);
        try
        {
            ks.store(fos, password.toCharArray());
        }
        finally
        {
            fos.close();
        }
        return userCert;
    }

    /**
     * Issues a certificate for the key and subject of a PKCS#10 request (its key may be of any algorithm), with the
     * extensions of its PKCS#9 extensionRequest.
     */
    public X509Certificate issueForRequest(byte[] request, String sigAlg) throws Exception
    {
        // The request's own signature is never checked before issuing, whereas a certification
        // authority verifies it to confirm the requester holds the key.
        CertificationRequestInfo info = new CertificationRequest((ASN1Sequence) new ASN1InputStream(request).readObject())
                .getCertificationRequestInfo();
        final byte[] spki = info.getSubjectPublicKeyInfo().getDEREncoded();
        PublicKey pub = new PublicKey()
        {
            public String getAlgorithm()
            {
                return info.getSubjectPublicKeyInfo().getAlgorithmId().getObjectId().getId();
            }

            public String getFormat()
            {
                return "X.509";
            }

            public byte[] getEncoded()
            {
                return spki;
            }
        };
        X509Extensions asked = null;
        ASN1Set attributes = info.getAttributes();
        for (int i = 0; attributes != null && i < attributes.size(); i++)
        {
            Attribute attribute = Attribute.getInstance(attributes.getObjectAt(i));
            if (attribute.getAttrType().equals(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest))
            {
                asked = X509Extensions.getInstance(attribute.getAttrValues().getObjectAt(0));
            }
        }
        return issue(pub, new X500Principal(info.getSubject().getDEREncoded()).getName(), sigAlg, false, asked);
    }

    public void revoke(BigInteger serial) throws IOException
    {
        Files.write(new File(dir, "revoked.txt").toPath(), (serial.toString(16) + "\n").getBytes(),
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
    }

    public boolean isRevoked(BigInteger serial) throws IOException
    {
        File f = new File(dir, "revoked.txt");
        return f.exists() && Files.readAllLines(f.toPath()).contains(serial.toString(16));
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length == 6 && args[1].equals("issue"))
        {
            X509Certificate c = open(new File(args[0]), args[4]).issueKeyFile(args[2], args[3], args[4], new File(args[5]));
            System.out.println("issued " + c.getSubjectX500Principal() + ", serial " + c.getSerialNumber().toString(16));
        }
        else if (args.length == 5 && args[1].equals("request"))
        {
            byte[] req = Files.readAllBytes(new File(args[3]).toPath());
            if (req.length > 0 && req[0] != 0x30)
            {
                req = org.bouncycastle.util.encoders.Base64.decode(new String(req).trim());
            }
            X509Certificate c = open(new File(args[0]), args[2]).issueForRequest(req, args[2]);
            Files.write(new File(args[4]).toPath(), c.getEncoded());
            System.out.println(new String(org.bouncycastle.util.encoders.Base64.encode(c.getEncoded())));
        }
        else if (args.length == 3 && args[1].equals("revoke"))
        {
            open(new File(args[0]), "SHA256withRSA").revoke(new BigInteger(args[2], 16));
            System.out.println("revoked " + args[2]);
        }
        else
        {
            System.out.println("usage: TestCa DIR issue SUBJECT PASSWORD SIGALG OUT.p12 | TestCa DIR revoke SERIAL | TestCa DIR request SIGALG REQ OUT.cer");
        }
    }
}
