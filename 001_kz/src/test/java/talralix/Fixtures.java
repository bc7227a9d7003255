package talralix;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Base64;

import kz.gov.pki.kalkan.jce.provider.KalkanProvider;
import kz.security.stubs.pki.TestCa;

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

    /** Answers a CSR as the stand-in CA does (TestCa request): with the extensions that it asks for. */
    public static X509Certificate issue(String csr) throws Exception {
        return ca().issueForRequest(Base64.getDecoder().decode(csr), "SHA256withRSA");
    }
}
