package talralix;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import kz.gov.pki.kalkan.jce.provider.KalkanProvider;
import kz.security.stubs.pki.TestCa;

import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/** Test keys, certificates and token folders, made by the tests under target/. */
public class Fixtures {

    public static final String PWD = "qwerty12";
    public static final Provider KALKAN = new KalkanProvider();
    public static final File DIR = new File("target/test-keys");
    private static TestCa ca;

    public static synchronized TestCa ca() throws Exception {
        if (Security.getProvider(KALKAN.getName()) == null) {
            Security.addProvider(KALKAN);
        }
        if (ca == null) {
            ca = TestCa.open(new File(DIR, "ca"), "SHA256withRSA");
        }
        return ca;
    }

    /** A key file issued by the test CA (alias "key", password PWD). */
    public static String p12(String name, String subject) throws Exception {
        File f = new File(DIR, name);
        ca().issueKeyFile(subject, PWD, "SHA256withRSA", f);
        return f.getPath();
    }

    /** A fresh reader folder under tokens.dir; props null leaves the reader empty. */
    public static String token(String reader, String props) throws Exception {
        ca();
        File dir = new File(System.getProperty("tokens.dir"), reader);
        if (dir.isDirectory()) {
            for (File f : dir.listFiles()) {
                f.delete();
            }
        }
        dir.mkdirs();
        if (props != null) {
            Files.write(new File(dir, "token.properties").toPath(), props.getBytes(StandardCharsets.UTF_8));
        }
        return reader;
    }

    /** Answers a CSR as a CA does: the subject key id from its extension request; a signing or authentication certificate. */
    public static X509Certificate issue(String csr, boolean auth) throws Exception {
        PKCS10CertificationRequest req = new PKCS10CertificationRequest(Base64.getDecoder().decode(csr));
        X509Extensions exts = X509Extensions.getInstance(Attribute.getInstance(
                req.getCertificationRequestInfo().getAttributes().getObjectAt(0)).getAttrValues().getObjectAt(0));
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        gen.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
        gen.setIssuerDN(ca().cert.getSubjectX500Principal());
        gen.setSubjectDN(req.getCertificationRequestInfo().getSubject());
        gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        gen.setPublicKey(req.getPublicKey("BC"));
        gen.setSignatureAlgorithm("SHA256withRSA");
        gen.addExtension(X509Extensions.SubjectKeyIdentifier, false,
                exts.getExtension(X509Extensions.SubjectKeyIdentifier).getValue().getOctets());
        gen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(auth
                ? KeyUsage.digitalSignature | KeyUsage.keyEncipherment : KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        return gen.generate(ca().key, "BC");
    }
}
