/*
 * Exercises CryptoApplet's page-facing methods end to end against file-backed tokens. A shared
 * setup writes three reader folders under a temporary directory and points the tokens.dir property
 * at it. It then makes keys on those readers and has each one certified by a GOST or an RSA test
 * CA. Every test reuses the one static applet, the folders and the certificates kept in static
 * fields, so a test that changes a token (the R2 password, a temporary key) puts it back before it
 * ends. Answers come back as strings joined by column and row separators, which the tests split to
 * check single fields. A failure comes back as null or false, with the reason left in
 * getLastError.
 */
package kz.prilano.hardware.applet;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kz.prilano.hardware.crypto.software.ocsp.OCSPUtilities;
import kz.prilano.hardware.jce.CryptoObject;
import kz.prilano.hardware.tsp.TimeStampRequest;
import kz.prilano.hardware.util.UtilCM;
import kz.prilano.hardware.vista.VistaMessage;
import kz.prirotix.applet.CryptoHardwareEsedo;
import kz.security.stubs.pki.OcspResponder;
import kz.security.stubs.pki.TestCa;

/** The applets' jobs as the page calls them, on token folders with keys certified by the test CA. */
public class CryptoAppletTest {
    /**
     * Column separator of the applet's joined answers, used here to build the expected reader
     * list.
     */
    static final String COL = CryptoApplet.COLUMN_SEPARATOR;
    /**
     * Created once in tokens() and never reset between tests.
     */
    public static File dir;
    /**
     * One applet serves every test; its init runs only after tokens.dir is set, so it sees the
     * reader folders.
     */
    public static CryptoApplet applet;
    /**
     * Kept because ocspAndTimestamp gives it to the OCSP responder and revokes a certificate
     * through it.
     */
    static TestCa gostCa;
    /**
     * Base64 certificates returned by certify; tests compare them with what the applet reads back
     * from tokens and signatures.
     */
    public static String signCert, exchCert, rsaCert, exch2Cert;

    /** Readers R1 (KzToken, password 1111: GOST keys sign and exch, RSA key rsa), R2 (GammaJaCarta, password 2222: GOST only, key exch2) and R3 (KzToken, password 3333: RSA only, key rsa3) under tokens.dir. */
    @BeforeAll
    public static void tokens() throws Exception {
        // A fresh directory for each run, so no key left by an earlier run can hold a name that
        // generateKeyPair accepts only once.
        dir = Files.createTempDirectory("tokens").toFile();
        // Each token.properties gives the type, algorithms, password, serial and free memory;
        // keysAndPasswords reads the serial and memory back.
        token("R1", "type=KzToken\nalgorithm=GOST,RSA\npassword=1111\nserial=KZ01\nfreeMemory=65536\n");
        token("R2", "type=GammaJaCarta\nalgorithm=GOST\npassword=2222\nserial=GJ02\nfreeMemory=32768\n");
        token("R3", "type=KzToken\nalgorithm=RSA\npassword=3333\nserial=KZ03\nfreeMemory=65536\n");
        // Set before the applet is built, so that its readers are these folders.
        System.setProperty("tokens.dir", dir.getPath());
        applet = new CryptoApplet();
        applet.init();
        // The CA folders sit beside the readers in the same directory, yet getReaders still lists
        // only R1, R2 and R3.
        gostCa = TestCa.open(new File(dir, "ca-gost"), TestCa.GOST_SIGNATURE);
        TestCa rsaCa = TestCa.open(new File(dir, "ca-rsa"), "SHA256withRSA");
        // The type number goes with the key's role here: 1 for sign, 2 for the exchange keys, 3
        // for the RSA keys. Making type 3 as a GOST key fails in keysAndPasswords. Only exch asks
        // for the User template.
        signCert = certify(gostCa, "R1", 1, "sign", "1111", "gost", null);
        exchCert = certify(gostCa, "R1", 2, "exch", "1111", "gost", "User");
        rsaCert = certify(rsaCa, "R1", 3, "rsa", "1111", "rsa", null);
        exch2Cert = certify(gostCa, "R2", 2, "exch2", "2222", "gost", null);
        // R3's certificate is not kept; only its key rsa3 is used later, in esedo.
        certify(rsaCa, "R3", 3, "rsa3", "3333", "rsa", null);
    }

    /**
     * The reader's name is the folder's name, and its settings are the properties text as given.
     */
    static void token(String reader, String props) throws Exception {
        new File(dir, reader).mkdirs();
        Files.write(new File(dir, reader + "/token.properties").toPath(), props.getBytes());
    }

    /** generateKeyPair, createPkcs10, the CA, setCertificate: a user's way from a new key to a certificate. */
    static String certify(TestCa ca, String reader, int type, String name, String pass, String alg, String template) throws Exception {
        // Each assertion carries the applet's last error as its message, so a failing step shows
        // why.
        assertNotNull(applet.generateKeyPair(reader, type, name, pass, alg), applet.getLastError());
        // The request is signed with the new key named name and, when template is not null,
        // carries that template; pkcs10CarriesTemplateAndVerifies checks both.
        String req = applet.createPkcs10(reader, "CN=Тест " + name + ",C=KZ", template, name, pass, alg);
        assertNotNull(req, applet.getLastError());
        // The CA decodes the PKCS#10 request and signs with the key's family: the GOST signature
        // for gost keys, SHA256withRSA for any other value.
        String cert = Base64.getEncoder().encodeToString(ca.issueForRequest(Base64.getDecoder().decode(req),
                alg.equals("gost") ? TestCa.GOST_SIGNATURE : "SHA256withRSA").getEncoded());
        // Writing the certificate back under the key's name lets getObjects list it beside that
        // key.
        assertTrue(applet.setCertificate(reader, cert, name, pass, alg), applet.getLastError());
        return cert;
    }

    @Test
    void readersDevicesAndObjects() {
        // One entry per token folder.
        assertEquals("R1" + COL + "R2" + COL + "R3", applet.getReaders());
        // One row per reader and algorithm, so R1, which holds both GOST and RSA keys, appears
        // twice.
        assertEquals("R1|col|KzToken|col|gost|row|R1|col|KzToken|col|rsa|row|R2|col|GammaJaCarta|col|gost|row|R3|col|KzToken|col|rsa",
                applet.getDevices());
        // R1 gives two rows here, with sign in the second. In a row, column 0 is the name, 1 the
        // key type and 3 the certificate. Column 4 must equal column 8 of getCertificateInfo.
        String[] objects = applet.getObjects("R1", "1111").split("\\|row\\|");
        assertEquals(2, objects.length);
        String[] sign = objects[1].split("\\|col\\|");
        assertEquals("sign", sign[0]);
        assertEquals("1", sign[1]);
        assertEquals(signCert, sign[3]);
        String[] info = applet.getCertificateInfo(signCert).split("\\|col\\|");
        assertEquals(sign[4], info[8], "the key on the token is the key in its certificate");
        // The subject comes back with C before CN, not in the order given to createPkcs10.
        assertEquals("C=KZ,CN=Тест sign", info[0]);
        // Column 12 of the certificate info names the key algorithm.
        assertEquals("RSA", applet.getCertificateInfo(rsaCert).split("\\|col\\|")[12]);
    }

    @Test
    void pkcs7SignAndVerify() throws Exception {
        // A detached signature covers this file, so the file is written before any signing.
        File doc = new File(dir, "doc.txt");
        Files.write(doc.toPath(), "документ".getBytes("UTF-8"));
        // Each pass runs the same checks, once with R1's GOST key and once with its RSA key.
        for (String[] key : new String[][] {{"sign", "gost"}, {"rsa", "rsa"}}) {
            // STRING marks the data as the text itself; true asks for the content to be carried
            // inside the signature.
            String attached = applet.createPkcs7("R1", "Привет", CryptoApplet.STRING, true, key[0], "1111", key[1]);
            // Null is given in place of content because attached content is read from the
            // signature itself.
            assertTrue(applet.verifyPkcs7(attached, null, CryptoApplet.STRING), applet.getLastError());
            assertEquals("Привет", applet.getInfoFromPkcs7(attached));
            // This overload takes a file path and signs the file's bytes, here detached.
            String detached = applet.createPkcs7("R1", doc.getPath(), false, key[0], "1111", key[1]);
            assertTrue(applet.verifyPkcs7(detached, doc.getPath()), applet.getLastError());
            // A signature over the file must not verify against different text.
            assertFalse(applet.verifyPkcs7(detached, "Привет", CryptoApplet.STRING), "other content");
        }
        // Without an algorithm argument the call still signs with sign, and the certificate inside
        // the signature is sign's own.
        String detached = applet.createPkcs7("R1", doc.getPath(), false, "sign", "1111");
        assertEquals(signCert, applet.getCertFromPkcs7(detached));
        byte[] tampered = Base64.getDecoder().decode(detached);
        // Flipping one bit near the end of the encoding must make verification fail.
        tampered[tampered.length - 5] ^= 1;
        assertFalse(applet.verifyPkcs7(Base64.getEncoder().encodeToString(tampered), doc.getPath()));

        // The file overload refuses attached mode.
        assertNull(applet.createPkcs7("R1", doc.getPath(), true, "sign", "1111"));
        assertTrue(applet.getLastError().contains("only for detached"), applet.getLastError());
        // A key name that is not on the token fails with a not-found error.
        assertNull(applet.createPkcs7("R1", "x", CryptoApplet.STRING, true, "none", "1111", "gost"));
        assertTrue(applet.getLastError().contains("'none' was not found"), applet.getLastError());
        // An unknown algorithm name yields null, with the name in the error.
        assertNull(applet.getObjects("R1", "1111", "dsa"));
        assertTrue(applet.getLastError().contains("Unknown algorithm: dsa"), applet.getLastError());
    }

    @Test
    void keysAndPasswords() {
        // A temporary key on R2 is deleted again below, so the token keeps only its set-up key.
        assertNotNull(applet.generateKeyPair("R2", 1, "tmp", "2222"));
        assertNull(applet.generateKeyPair("R2", 1, "tmp", "2222"), "a name is taken once");
        // Type 3 cannot be made as a GOST key.
        assertNull(applet.generateKeyPair("R2", 3, "tmp2", "2222", "gost"));
        assertTrue(applet.deleteKeyPair("R2", "tmp", "2222"));
        // A second delete finds nothing and returns false.
        assertFalse(applet.deleteKeyPair("R2", "tmp", "2222"));

        assertTrue(applet.checkPassword("R2", "2222", "gost"));
        assertFalse(applet.checkPassword("R2", "1111", "gost"));
        // A wrong password gives null from getObjects and exactly this error text.
        assertNull(applet.getObjects("R2", "bad"));
        assertEquals("Cannot obtain objects. Exception message: Wrong password.", applet.getLastError());
        assertFalse(applet.changePassword("R2", "bad", "3333", "gost"));
        // Changed, then changed back at 143, because other tests may run afterwards in any order
        // and still open R2 with 2222.
        assertTrue(applet.changePassword("R2", "2222", "3333", "gost"));
        assertTrue(applet.checkPassword("R2", "3333", "gost"));
        assertTrue(applet.changePassword("R2", "3333", "2222", "gost"));

        assertFalse(applet.checkLicense("R1", "gost"));
        // The serial comes from token.properties. R1's free memory is checked to be below 65536,
        // the figure written there, once the token holds keys.
        assertEquals("GJ02", applet.getSerialNumber("R2", "gost"));
        assertTrue(applet.getFreeMemorySize("R1", "gost") < 65536);
    }

    @Test
    void pkcs10CarriesTemplateAndVerifies() throws Exception {
        // The request is made with R1's exchange key and the User template.
        String req = applet.createPkcs10("R1", "CN=Шаблон,C=KZ", "User", "exch", "1111", "gost");
        kz.prilano.hardware.asn1.pkcs.CertificationRequest cr = new kz.prilano.hardware.asn1.pkcs.CertificationRequest(
                (kz.prilano.hardware.asn1.ASN1Sequence) kz.prilano.hardware.asn1.ASN1Object.fromByteArray(Base64.getDecoder().decode(req)));
        // The template appears as request attributes; an encoding over 40 bytes rules out an empty
        // attribute set.
        assertTrue(cr.getCertificationRequestInfo().getAttributes().getDEREncoded().length > 40);
        // The public key bits and the DER of the signed request info feed a by-hand check of the
        // request signature on the token.
        byte[] keyData = cr.getCertificationRequestInfo().getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
        byte[] tbs = cr.getCertificationRequestInfo().getDEREncoded();
        // The GOST hash of the signed part goes to verify after inverseByte.
        byte[] hash = UtilCM.inverseByte(UtilCM.getGostHash(tbs));
        CryptoObject token = CryptoObject.getInstance(new TreeMap<String, String>(Map.of("reader", "R1", "algorithm", "gost")));
        // reverseParts gets the offset of the key data's last 64 bytes; for 66 bytes of key data
        // that offset is 2. The request's own signature must then verify.
        assertTrue(token.verify(UtilCM.reverseParts(keyData, keyData.length - 64), hash, cr.getSignature().getBytes()));
        // Changing one bit of the signed part must break the same check.
        tbs[tbs.length - 1] ^= 1;
        assertFalse(token.verify(UtilCM.reverseParts(keyData, keyData.length - 64), UtilCM.inverseByte(UtilCM.getGostHash(tbs)), cr.getSignature().getBytes()));
        // An empty subject gives no request.
        assertNull(applet.createPkcs10("R1", "", null, "exch", "1111", "gost"));
    }

    @Test
    void ocspAndTimestamp() throws Exception {
        // Binding port 0 yields a free port; the socket is closed so the responder can take that
        // port.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        HttpServer server = OcspResponder.start(port, gostCa);
        try {
            long before = System.currentTimeMillis();
            // Builds an OCSP request for exch's certificate, then reads its nonce extension back
            // as a number.
            byte[] req = Base64.getDecoder().decode(applet.createOcspRequest("R1", "exch", "1111", "gost"));
            long nonce = new java.math.BigInteger(kz.prilano.hardware.asn1.ocsp.OCSPRequest.getInstance(
                    kz.prilano.hardware.asn1.ASN1Object.fromByteArray(req)).getTbsRequest().getRequestExtensions()
                    .getExtension(kz.prilano.hardware.asn1.ocsp.OCSPObjectIdentifiers.id_pkix_ocsp_nonce).getValue().getOctets()).longValue();
            // A nonce between the times taken before and after the call would point to the clock
            // being used.
            assertFalse(nonce >= before && nonce <= System.currentTimeMillis(), "a random nonce, not the clock");
            byte[] answer = post("http://127.0.0.1:" + port + "/", req);
            // A good status comes back as 0; after revocation, the same request sent again gives
            // 1.
            assertEquals("0", applet.verifyOcspResponse(Base64.getEncoder().encodeToString(answer)));
            // OCSPUtilities checks the same answer on its own and reports it valid.
            assertEquals(Boolean.TRUE, new OCSPUtilities().verifyOcspResponse(answer).get("valid"));
            // Column 5 of the certificate info is the serial number in hex, which the CA needs to
            // revoke it.
            gostCa.revoke(new java.math.BigInteger(applet.getCertificateInfo(exchCert).split("\\|col\\|")[5], 16));
            answer = post("http://127.0.0.1:" + port + "/", req);
            assertEquals("1", applet.verifyOcspResponse(Base64.getEncoder().encodeToString(answer)));
            // A response that carries only a status and no answer gives null, with the status
            // number in the error.
            assertNull(applet.verifyOcspResponse("MAMKAQM="), "tryLater carries no answer");
            assertTrue(applet.getLastError().contains("status: 3"), applet.getLastError());
        } finally {
            // Stopped in finally, so a failed assertion does not leave the port held.
            server.stop(0);
        }
        // Timestamp requests are only built and decoded here; no server is contacted.
        TimeStampRequest tsr = new TimeStampRequest(Base64.getDecoder().decode(
                applet.createTimestampRequest("R1", "данные", CryptoApplet.STRING, "1.2.398.3.3.2.6.1", "sign", "1111", "gost")));
        // With a GOST key, the imprint is the GOST hash of the UTF-8 text, and the requested
        // policy OID is carried along.
        assertEquals("1.2.643.2.2.9", tsr.getMessageImprintAlgOID());
        assertArrayEquals(UtilCM.getGostHash("данные".getBytes("UTF-8")), tsr.getMessageImprintDigest());
        assertEquals("1.2.398.3.3.2.6.1", tsr.getReqPolicy());
        // With the RSA key and no policy, the imprint is the SHA-1 digest of the text.
        tsr = new TimeStampRequest(Base64.getDecoder().decode(
                applet.createTimestampRequest("R1", "abc", CryptoApplet.STRING, null, "rsa", "1111", "rsa")));
        assertArrayEquals(MessageDigest.getInstance("SHA1").digest("abc".getBytes()), tsr.getMessageImprintDigest());
    }

    /**
     * A plain POST whose whole response body is returned; an HTTP error status makes
     * getInputStream throw instead.
     */
    static byte[] post(String url, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body);
        return c.getInputStream().readAllBytes();
    }

    @Test
    void vistaMessage() throws Exception {
        File f1 = new File(dir, "письмо.txt");
        Files.write(f1.toPath(), "текст".getBytes("UTF-8"));
        File in = new File(dir, "in");
        in.mkdirs();
        // R1's keys sign and exch build a message for the holder of exch2Cert on R2. It is written
        // into dir, and its path is returned.
        String path = applet.createVistaMessage("R1", f1.getPath(), dir.getPath(), "sign", "exch", "1111", exch2Cert, (byte) 3, "Тема");
        assertNotNull(path, applet.getLastError());
        // Mode 0 needs no output folder or certificates and returns header columns: 0 is the
        // topic, 8 is 1 here with one file attached, and 9 is that file's name.
        String[] info = applet.parseVistaMessage("R2", 0, path, null, "2222", null, null).split("\\|col\\|");
        assertEquals("Тема", info[0]);
        assertEquals("000011", info[1]);
        assertEquals("1", info[8]);
        assertEquals("письмо.txt", info[9]);
        // Mode 2 writes the file into in and checks the sender against signCert, answering true, 1
        // and the written path.
        assertEquals("true|col|1|col|" + new File(in, "письмо.txt").getPath(),
                applet.parseVistaMessage("R2", 2, path, in.getPath(), "2222", signCert, exchCert));
        assertEquals("текст", new String(Files.readAllBytes(new File(in, "письмо.txt").toPath()), "UTF-8"));
        // A certificate that did not sign gives an answer starting with false, not null.
        assertTrue(applet.parseVistaMessage("R2", 2, path, in.getPath(), "2222", exchCert, exchCert).startsWith("false"));
        // R1 holds no recipient key for this message, so it cannot open it.
        assertNull(applet.parseVistaMessage("R1", 2, path, in.getPath(), "1111", signCert, exchCert), "not a recipient");

        // A message built directly, with a file name that climbs out of the output folder, must be
        // refused when parsed.
        CryptoObject token = CryptoObject.getInstance(new TreeMap<String, String>(Map.of("reader", "R1", "algorithm", "gost")));
        VistaMessage evil = new VistaMessage("x", (byte) 0, new ArrayList<>(), token, "exch", "1111");
        evil.addVistaFile("../evil.txt", new byte[] {1});
        File message = new File(dir, "evil.cms");
        Files.write(message.toPath(), evil.generateVistaMessage(token, "sign", "exch", "1111"));
        // The parse fails with a points-outside error, and no file appears one folder up.
        assertNull(applet.parseVistaMessage("R2", 2, message.getPath(), in.getPath(), "2222", signCert, null));
        assertTrue(applet.getLastError().contains("points outside"), applet.getLastError());
        assertFalse(new File(dir, "evil.txt").exists());
    }

    @Test
    void filesAndConversions() throws Exception {
        // saveData decodes base64 into the file; loadData returns the same base64, and getFileSize
        // returns the byte count, 4 here.
        String path = new File(dir, "saved.bin").getPath();
        assertTrue(applet.saveData("AQIDBA==", path));
        assertEquals("AQIDBA==", applet.loadData(path));
        assertEquals(4, applet.getFileSize(path));
        // A missing file gives null, not zero.
        assertNull(applet.getFileSize(path + ".none"));
        // The bytes 1, 2, 3, 4 become the hex text 01020304.
        assertEquals("01020304", applet.binToHex("AQIDBA=="));
        // Each half of the bytes is reversed, so 01 02 03 04 becomes 02 01 04 03.
        assertEquals("AgEEAw==", applet.invertParts("AQIDBA=="));
        // Three bytes do not split into two equal halves, so the result is null.
        assertNull(applet.invertParts("AQID"));
        // SEQUENCE { INTEGER 0, [0] OCTET STRING "ok" }
        assertEquals("ok", applet.parseVerifierResponse(Base64.getEncoder().encodeToString(
                new byte[] {0x30, 9, 2, 1, 0, (byte) 0xa0, 4, 4, 2, 'o', 'k'})));
    }

    @Test
    void dialogs() throws Exception {
        // Each helper is started before the dialog method blocks, so it polls until the dialog
        // shows.
        answerDialog(c -> {
            if (c instanceof JPasswordField) {
                ((JPasswordField) c).setText("pw");
            } else if (c instanceof AbstractButton && "OK".equals(((AbstractButton) c).getText())) {
                ((AbstractButton) c).doClick();
            }
        });
        // The password dialog returns the typed text once OK is clicked.
        assertEquals("pw", applet.createPasswordDialog("Пароль", "Вход", 10));
        answerDialog(c -> {
            // The chooser is handed to the consumer whole, because visit does not walk into its
            // children.
            if (c instanceof JFileChooser) {
                ((JFileChooser) c).setSelectedFile(dir);
                ((JFileChooser) c).approveSelection();
            }
        });
        // With no arguments, the dialog returns the absolute path of the approved folder.
        assertEquals(dir.getAbsolutePath(), applet.createDialog());
        answerDialog(c -> {
            if (c instanceof JFileChooser) {
                ((JFileChooser) c).cancelSelection();
            }
        });
        // Cancelling gives an empty string, not null.
        assertEquals("", applet.createDialog("txt", "Тексты", JFileChooser.OPEN_DIALOG));
    }

    /** Acts as the user on the next dialog that shows. */
    static void answerDialog(java.util.function.Consumer<Component> user) {
        // A null title matches any showing dialog.
        answerDialog(null, user);
    }

    /** Acts as the user on the next dialog or window with that title (any dialog for null) that shows. */
    public static Thread answerDialog(String title, java.util.function.Consumer<Component> user) {
        // Polls up to 200 times, 50 ms apart (about ten seconds), then stops without acting.
        Thread t = new Thread(() -> {
            for (int i = 0; i < 200; i++) {
                for (Window w : Window.getWindows()) {
                    // With a title given, only dialogs and frames can match; any other window
                    // counts as having a null title.
                    if (w.isShowing() && (title == null ? w instanceof java.awt.Dialog : title.equals(
                            w instanceof java.awt.Dialog ? ((java.awt.Dialog) w).getTitle() : w instanceof java.awt.Frame ? ((java.awt.Frame) w).getTitle() : null))) {
                        try {
                            // a JOptionPane resets its value when its "shown" event arrives: answer after that event
                            Thread.sleep(200);
                            // The components are changed on the Swing event thread; the wait makes
                            // the answer complete before the helper ends.
                            SwingUtilities.invokeAndWait(() -> visit(w, user));
                        } catch (Exception ex) {
                            throw new RuntimeException(ex);
                        }
                        // Only the first matching window is answered.
                        return;
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                    // Interrupting the helper ends its wait.
                    return;
                }
            }
        });
        // A daemon thread, so a helper still waiting never keeps the JVM running.
        t.setDaemon(true);
        t.start();
        return t;
    }

    /**
     * Depth first: each component reaches the consumer before its children, and a file chooser's
     * children are skipped.
     */
    public static void visit(Component c, java.util.function.Consumer<Component> user) {
        user.accept(c);
        if (c instanceof Container && !(c instanceof JFileChooser)) {
            for (Component child : ((Container) c).getComponents()) {
                visit(child, user);
            }
        }
    }

    @Test
    void esedo() throws Exception {
        // A local server answers /doc with the base64 of a UTF-8 text, which CryptoHardwareEsedo
        // downloads and signs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/doc", exchange -> {
            byte[] body = Base64.getEncoder().encode("ESEDO документ".getBytes("UTF-8"));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/doc";
            CryptoHardwareEsedo esedo = new CryptoHardwareEsedo();
            esedo.init();
            // The same short base64 value fills the OCSP slot of the signing calls below.
            String ocsp = Base64.getEncoder().encodeToString(new byte[] {4, 0});
            // The downloaded content is signed attached; the plain applet verifies the signature
            // and reads the decoded text back.
            String sign = esedo.createPkcs7("R1", url, true, "sign", "1111", "doc.txt", ocsp, "2026-01-02 10:00");
            assertNotNull(sign, esedo.getLastError());
            assertTrue(applet.verifyPkcs7(sign, null, CryptoApplet.STRING), applet.getLastError());
            assertEquals("ESEDO документ", applet.getInfoFromPkcs7(sign));
            // The buffer route builds the same content from base64 pieces; the split after 10
            // characters shows that a piece need not end on a 4-character group.
            assertTrue(esedo.createBuff());
            String content = Base64.getEncoder().encodeToString("ESEDO документ".getBytes("UTF-8"));
            esedo.addBuff(content.substring(0, 10));
            esedo.addBuff(content.substring(10));
            // A detached signature over the buffered content verifies against the decoded text.
            String detached = esedo.createPKCS7FromBuffer("R1", false, "sign", "1111", null, ocsp, "2026-01-02 10:00");
            assertTrue(applet.verifyPkcs7(detached, "ESEDO документ", CryptoApplet.STRING), applet.getLastError());
            // A wrong password yields null, with the token's error passed on.
            assertNull(esedo.createPkcs7("R1", url, true, "sign", "bad", "doc.txt", ocsp, "2026-01-02 10:00"));
            assertTrue(esedo.getLastError().contains("Wrong password"), esedo.getLastError());
            // A time in day.month.year form gives an empty string instead of a signature.
            assertEquals("", esedo.createPkcs7("R1", url, true, "sign", "1111", null, ocsp, "02.01.2026"));
            // A null OCSP answer still yields a signature that verifies.
            assertTrue(applet.verifyPkcs7(esedo.createPkcs7("R1", url, true, "sign", "1111", null, null, "2026-01-02 10:00"),
                    null, CryptoApplet.STRING), "no OCSP answer");
            // An RSA-only device signs too.
            assertTrue(applet.verifyPkcs7(esedo.createPkcs7("R3", url, true, "rsa3", "3333", null, ocsp, "2026-01-02 10:00"),
                    null, CryptoApplet.STRING), "an RSA device: " + applet.getLastError());
            assertEquals("R1" + COL + "R2" + COL + "R3", esedo.getReaders());
            assertTrue(esedo.checkPassword("R1", "1111", "gost"));
            // The expected text is decoded with the default charset, as download_test's result is
            // compared in that form.
            assertEquals(new String("ESEDO документ".getBytes("UTF-8")), esedo.download_test(url));
            File local = new File(dir, "local.b64");
            Files.write(local.toPath(), content.getBytes());
            // A file URL is not fetched; the call ends in NullPointerException.
            assertThrows(NullPointerException.class, () -> esedo.download_test(local.toURI().toString()), "no local files");
        } finally {
            server.stop(0);
        }
    }
}
