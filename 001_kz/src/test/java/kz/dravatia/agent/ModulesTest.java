/*
 * Drives the bundle's two ModuleService implementations through process(). Each call passes a JSON
 * request with method and args, plus a JSON context carrying an origin, and checks either the
 * result string or a "code message" error. One PKCS12 file made by Fixtures is shared by all tests
 * through the static key, file and cert fields. The file field holds the storage members that most
 * requests splice into their args. Before each test the AuthModel singleton gets the fixture
 * password, and several tests read it back through reflection to see that a failure has cleared it
 * to an empty string.
 */
package kz.dravatia.agent;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.swing.JFileChooser;

import kz.dravatia.dwss.AuthModel;
import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;
import kz.gov.pki.kalkan.asn1.cms.Attribute;
import kz.gov.pki.kalkan.jce.provider.cms.CMSProcessableByteArray;
import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.pki.kalkan.jce.provider.cms.SignerInformation;
import kz.gov.pki.osgi.layer.api.ModuleService;
import kz.security.stubs.portal.Portal;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import talralix.Fixtures;

/** The bundle's two modules answering the page's JSON as NCALayer passes it to them, on a key file of the test CA. */
class ModulesTest {

    /**
     * Signatures are checked against these exact UTF-8 bytes, so any document the modules sign
     * must match them byte for byte.
     */
    private static final byte[] DOC = "Документ для подписи".getBytes(UTF_8);
    private static final ModuleService SIGN = new SignServiceModule();
    private static final ModuleService KALKAN = new KalkanServiceModule();
    /**
     * Set once in key(): the absolute path of the PKCS12 file, the JSON members naming it, and its
     * certificate under the alias "key"; every test reads them.
     */
    private static String key;
    private static String file;
    private static X509Certificate cert;

    @BeforeAll
    static void key() throws Exception {
        // In a @BeforeAll method the assumption skips the whole class before any field is set, so
        // no test runs with these fields still null.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the modules' applet needs a display (Xvfb)");
        key = new File(Fixtures.p12("module.p12", "CN=ИВАНОВ ИВАН, C=KZ")).getAbsolutePath();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream(key), Fixtures.PWD.toCharArray());
        // The fixture store keeps its single entry under the alias "key", which getKeys reports as
        // its last field.
        cert = (X509Certificate) ks.getCertificate("key");
        // The members carry no braces, so callers append more members after a comma, as in file +
        // ",\"alias\":\"key\"".
        file = "\"storage_name\":\"PKCS12\",\"storage_alias\":\"PKCS12\",\"storage_path\":\"" + key + "\"";
    }

    @BeforeEach
    void password() {
        // Restores the password each test starts from, since several tests set a wrong one or
        // leave it cleared.
        AuthModel.getInstance().setPass(Fixtures.PWD);
    }

    /** The result of a 200 answer, else "code message". */
    private static String call(ModuleService module, String method, String args) {
        // Builds {"method":m,"args":{args}}, so args must be a comma-separated list of members or
        // empty; the second argument is the context JSON with the page origin.
        JSONObject answer = new JSONObject(module.process("{\"method\":\"" + method + "\",\"args\":{" + args + "}}", "{\"origin\":\"https://127.0.0.1\"}"));
        // For code 200 returns responseObject.result, otherwise joins code and message, e.g. 500
        // and "unknown method" give "500 unknown method"; a missing member makes the JSON getters
        // throw and fail the test.
        return answer.getInt("code") == 200 ? answer.getJSONObject("responseObject").getString("result") : answer.getInt("code") + " " + answer.getString("message");
    }

    private static String pass() throws Exception {
        // Reads AuthModel's private static sPass directly, so a test sees the stored value even
        // after a module has blanked it.
        Field f = AuthModel.class.getDeclaredField("sPass");
        f.setAccessible(true);
        return (String) f.get(null);
    }

    private static SignerInformation verify(String sign, byte[] content) throws Exception {
        byte[] der = Base64.getDecoder().decode(sign);
        // With content null the document must be carried inside the CMS; otherwise the given bytes
        // are supplied as detached content.
        CMSSignedData signed = content == null ? new CMSSignedData(der) : new CMSSignedData(new CMSProcessableByteArray(content), der);
        // Only the first signer is checked, against the fixture certificate rather than any
        // certificate carried in the CMS.
        SignerInformation signer = (SignerInformation) signed.getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify(cert, "KALKAN"));
        return signer;
    }

    @Test
    void unknownMethodsAndInit() {
        // Both modules reject an unknown method with code 500, while the KALKAN module answers
        // "init" with the text "init".
        assertEquals("500 unknown method", call(SIGN, "nosuch", ""));
        assertEquals("500 unknown method", call(KALKAN, "nosuch", ""));
        assertEquals("init", call(KALKAN, "init", ""));
    }

    @Test
    void keysOfAKeyFile() throws Exception {
        for (ModuleService module : new ModuleService[] { SIGN, KALKAN }) {
            // Resets the password inside the loop, because the previous pass ends with it cleared.
            password();
            // Expected form is algorithm|subject CN|serial in lowercase hex|alias; e.g. a serial
            // of 4660 would appear as 1234.
            assertEquals("RSA|ИВАНОВ ИВАН|" + cert.getSerialNumber().toString(16) + "|key", call(module, "getKeys", file));
            AuthModel.getInstance().setPass("wrong");
            // A wrong password yields the generic "500 unknown", and the module blanks the stored
            // password, as the next line checks.
            assertEquals("500 unknown", call(module, "getKeys", file));
            assertEquals("", pass());
        }
    }

    @Test
    void browsesForTheKeyFile() throws Exception {
        // The handler for the chooser dialog must be armed before the blocking call that opens it;
        // it selects the key file and approves, so browseKeyStore returns that path.
        kz.prilano.hardware.applet.CryptoAppletTest.answerDialog("Выберите файл хранилища ключей", c -> {
            if (c instanceof JFileChooser) {
                ((JFileChooser) c).setSelectedFile(new File(key));
                ((JFileChooser) c).approveSelection();
            }
        });
        assertEquals(key, call(SIGN, "browseKeyStore", "\"storage_name\":\"PKCS12\",\"file_extension\":\"P12\""));
        // An unknown storage_name fails with "500 unknown", and after both calls the stored
        // password is empty.
        assertEquals("500 unknown", call(KALKAN, "browseKeyStore", "\"storage_name\":\"NOSUCH\",\"file_extension\":\"P12\""));
        assertEquals("", pass());
    }

    @Test
    void certificateOfTheKey() throws Exception {
        // getSubjectDN joins the subject DN, an empty middle field and the Base64 DER of the
        // certificate with | separators.
        assertEquals("CN=ИВАНОВ ИВАН, C=KZ||" + Base64.getEncoder().encodeToString(cert.getEncoded()),
                call(KALKAN, "getSubjectDN", file + ",\"alias\":\"key\""));
        // getCertInfo returns name-:-value pairs, each ended by -;-, starting with issuer and then
        // subject; only that prefix is compared.
        assertTrue(call(KALKAN, "getCertInfo", file + ",\"alias\":\"key\"").startsWith("issuer-:-" + cert.getIssuerDN().getName()
                + "-;-subject-:-CN=ИВАНОВ ИВАН, C=KZ-;-"));
        // An alias missing from the store surfaces as the module's message about a null
        // certificate.
        assertEquals("500 getX509Certificate is null", call(KALKAN, "getCertInfo", file + ",\"alias\":\"nokey\""));
    }

    @Test
    void currentKeySavedByTheAttachWindow() throws Exception {
        // The keys.json file under APPDATA is the list the attach window writes; deleting it first
        // makes the module report no current key.
        File json = new File(System.getenv("APPDATA"), "NCALayer/keys.json");
        json.getParentFile().mkdirs();
        json.delete();
        // With no file, getCurrentUser is empty and getCurrentStoragePath returns the four-letter
        // text "null".
        assertEquals("", call(KALKAN, "getCurrentUser", ""));
        assertEquals("null", call(KALKAN, "getCurrentStoragePath", ""));
        // A copy is used so that deleting it later does not touch the shared key file.
        File copy = new File(key + ".copy");
        Files.copy(new File(key).toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        String entry = "{\"user_name\":\"ИВАНОВ ИВАН\",\"key_index\":\"key\",\"storage_path\":\"" + copy + "\",\"storage_alias\":\"PKCS12\"}";
        // The file holds a JSON array with one entry naming the user, key alias, storage path and
        // storage alias.
        Files.write(json.toPath(), ("[" + entry + "]").getBytes(UTF_8));
        assertEquals("ИВАНОВ ИВАН", call(KALKAN, "getCurrentUser", ""));
        // getCurrentStoragePath returns the stored entry as text, compared character for character
        // with what was written.
        assertEquals(entry, call(KALKAN, "getCurrentStoragePath", ""));
        copy.delete();
        // Once the copied file is gone the user is no longer reported, although keys.json still
        // lists it, so the module checks that the stored path exists.
        assertEquals("", call(KALKAN, "getCurrentUser", ""));
    }

    @Test
    void signaturesOfTheKalkanModule() throws Exception {
        // Shared args: the key file members, the alias under key_index, and the document as Base64
        // in sign_string_url.
        String args = file + ",\"key_index\":\"key\",\"sign_string_url\":\"" + Base64.getEncoder().encodeToString(DOC) + "\"";
        // An attached ESEDO signature with a signed_files name; passing null content makes verify
        // read the document from inside the CMS.
        SignerInformation esedo = verify(call(KALKAN, "createCMSEsedoSignature", args + ",\"attached\":\"true\",\"ocsp_notification\":\"\",\"signed_files\":\"a.txt\""), null);
        // The content type and the signed attribute under the second OID are compared with fixed
        // values; the attribute's first value must be the file name a.txt.
        assertEquals("1.3.6.1.4.1.6801.11.1.9", esedo.getContentType().getId());
        assertEquals("a.txt", ((Attribute) esedo.getSignedAttributes().toHashtable().get(new DERObjectIdentifier("1.2.840.113549.1.9.77"))).getAttrValues().getObjectAt(0).toString());
        // attached set to false gives a detached signature, so verification supplies DOC itself.
        verify(call(KALKAN, "createCMSSimpleSignature", args + ",\"attached\":\"false\""), DOC);
    }

    @Test
    void signsWithTheParametersOfThePortal() throws Exception {
        // Port 0 lets the portal server take any free port; the finally block stops it even when
        // an assertion fails.
        var server = new Portal(Fixtures.DIR).start(0);
        try {
            // The portal parameters carry this SHA-256 digest in ss, Base64 and then URL-encoded,
            // while f carries the key path and a the alias.
            String digest = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(DOC));
            String path = "http://127.0.0.1:" + server.getAddress().getPort() + "/eds/sign?p=&et=&a=key&f=" + URLEncoder.encode(key, "UTF-8")
                    + "&fs=doc.txt&ss=" + URLEncoder.encode(digest, "UTF-8") + "&sss=&t=2026-12-17+10%3A00&ocsp=";
            // getSPAndSign signs the digest, and the result verifies as a detached signature over
            // DOC.
            verify(call(SIGN, "getSPAndSign", "\"ca\":\"НУЦ\",\"store_type\":\"PKCS12\",\"path\":\"" + path + "\""), DOC);
            // Under the CA name ЦА instead of НУЦ, getSSAndSign returns an empty result rather
            // than an error code.
            assertEquals("", call(SIGN, "getSSAndSign", "\"ca\":\"ЦА\",\"store_type\":\"PKCS12\",\"path\":\"" + path + "\""));
        } finally {
            server.stop(0);
        }
    }
}
