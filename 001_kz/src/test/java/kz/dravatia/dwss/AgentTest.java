/*
 * Runs the agent end to end. start() launches a portal HTTP server over temporary documents and
 * two DoclogServerWS instances, one plain and one with TLS. Tests then talk to them as a page
 * would, with JSON messages carrying controller, action, controller_method and args. Page wraps
 * one WebSocket and pairs each sent message with the next whole text message received, so calls on
 * one page must be sequential. Each signing test first performs the Auth/getKey handshake, then
 * has the sign controller fetch parameters from a portal URL and sign, and it verifies the
 * returned Base64 CMS or XML on its own.
 */
package kz.dravatia.dwss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import com.sun.net.httpserver.HttpServer;

import kz.gov.pki.kalkan.jce.provider.cms.CMSProcessableByteArray;
import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.pki.kalkan.jce.provider.cms.SignerInformation;
import kz.prilano.hardware.applet.CryptoApplet;
import kz.prilano.hardware.applet.CryptoAppletTest;
import kz.prilano.hardware.util.UtilCM;
import kz.security.stubs.portal.Portal;
import talralix.Fixtures;

/** The agent as a page uses it: JSON over its sockets, the handshake and signing through the portal stand-in. */
class AgentTest {
    static final byte[] DOC = "Документ для подписи".getBytes(StandardCharsets.UTF_8);
    static final byte[] XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><doc>Документ</doc>".getBytes(StandardCharsets.UTF_8);
    /**
     * Base URL of the portal server, to which /eds and the document paths are appended.
     */
    static String portal;
    static String p12;
    static int port;
    static int tlsPort;

    @BeforeAll
    static void start() throws Exception {
        // Prepares CryptoAppletTest's token setup; the token test below reuses that class's static
        // applet.
        CryptoAppletTest.tokens();
        p12 = new File(Fixtures.p12("agent.p12", "CN=Иванов Иван, C=KZ")).getAbsolutePath();
        File docs = Files.createTempDirectory("docs").toFile();
        Files.write(new File(docs, "doc.txt").toPath(), DOC);
        Files.write(new File(docs, "doc.xml").toPath(), XML);
        // The portal serves the files of docs under /eds/doc/, and the server is never stopped
        // within this class.
        portal = "http://127.0.0.1:" + new Portal(docs).start(0).getAddress().getPort();
        // Page URLs need the port in advance, so a free port is picked here instead of letting the
        // server choose.
        port = freePort();
        new DoclogServerWS(port).start();
        tlsPort = freePort();
        DoclogServerWS tls = new DoclogServerWS(tlsPort);
        // The second server wraps its sockets in TLS from DoclogServerWS.sslContext(), answering
        // wss on tlsPort.
        tls.setWebSocketFactory(new org.java_websocket.server.DefaultSSLWebSocketServerFactory(DoclogServerWS.sslContext()));
        tls.start();
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** A page's connection: each message answers on the same socket. */
    static class Page {
        /**
         * Filled by the listener with each whole text message; send() takes answers from it in
         * order.
         */
        final LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<>();
        final WebSocket ws;

        Page(String url) throws Exception {
            SSLContext trustAll = SSLContext.getInstance("TLS");
            // The trust manager's checks do nothing, so the client accepts whatever certificate
            // the wss server presents.
            trustAll.init(null, new TrustManager[] {new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] c, String a) {}
                public void checkServerTrusted(X509Certificate[] c, String a) {}
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            WebSocket connected = null;
            // Up to 51 attempts 100 ms apart, because the servers from start() may not be
            // listening yet; the failure of the last attempt is rethrown.
            for (int i = 0; connected == null; i++) {
                try {
                    connected = HttpClient.newBuilder().sslContext(trustAll).build().newWebSocketBuilder()
                            .buildAsync(URI.create(url), new WebSocket.Listener() {
                                final StringBuilder text = new StringBuilder();

                                // A message may arrive in fragments; they are joined until last is
                                // true, then queued as one answer and the buffer is reset.
                                public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
                                    text.append(data);
                                    if (last) {
                                        answers.add(text.toString());
                                        text.setLength(0);
                                    }
                                    // Asks for the next frame; the java.net.http WebSocket
                                    // delivers no further messages without a request.
                                    w.request(1);
                                    return null;
                                }
                            }).get(10, TimeUnit.SECONDS);
                } catch (Exception notYetStarted) {
                    if (i == 50) {
                        throw notYetStarted;
                    }
                    Thread.sleep(100);
                }
            }
            ws = connected;
        }

        String send(String json) throws Exception {
            ws.sendText(json, true).get();
            // Waits up to 60 s; on timeout poll returns null, which then fails the assertion
            // comparing it.
            return answers.poll(60, TimeUnit.SECONDS);
        }

        String ask(String controller, String action, String method, String args) throws Exception {
            // args is raw JSON inserted as is, while controller, action and method are quoted
            // strings.
            return send("{\"controller\":\"" + controller + "\",\"action\":\"" + action + "\",\"controller_method\":\"" + method
                    + "\",\"args\":" + args + "}");
        }

        String handshake() throws Exception {
            // "new" makes a fresh controller; the agent calls the portal under this url, as the
            // /eds/auth handler in the router test shows.
            return ask("Auth", "getKey", "new", "{\"url\":\"" + portal + "/eds\"}");
        }

        /** Signs with the parameters that the portal answers, encrypted with the one-off key. */
        String sign(String action, String ca, String storeType, String... fields) throws Exception {
            return signOn("new", action, ca, storeType, fields);
        }

        /** The same on the controller that controllerMethod names ("current": the page's last one). */
        String signOn(String controllerMethod, String action, String ca, String storeType, String... fields) throws Exception {
            // The path always starts with ocsp set to the Base64 of bytes 4 and 0 ("BAA="), then
            // appends each name/value pair from fields, with URL-encoded values; e.g. "a","key"
            // adds &a=key, so fields must have an even length.
            StringBuilder path = new StringBuilder(portal + "/eds/sign?ocsp=" + Base64.getEncoder().encodeToString(new byte[] {4, 0}));
            for (int i = 0; i < fields.length; i += 2) {
                path.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
            }
            // Double quotes in the path are escaped so it stays one JSON string value.
            return ask("sign", action, controllerMethod, "{\"ca\":\"" + ca + "\",\"store_type\":\"" + storeType + "\",\"path\":\""
                    + path.toString().replace("\"", "\\\"") + "\"}");
        }
    }

    @Test
    void routerOverTheSocketAndTheHandshake() throws Exception {
        Page page = new Page("ws://127.0.0.1:" + port);
        // Before the handshake, and for an unknown action, an unknown controller_method or a
        // message lacking controller fields, the answer is "false".
        assertEquals("false", page.ask("Sign", "getLastError", "new", "{}"), "refused before the handshake");
        assertEquals("false", page.ask("auth", "nosuch", "new", "{}"));
        assertEquals("false", page.ask("auth", "isAuth", "again", "{}"));
        assertEquals("false", page.send("{\"action\":\"isAuth\"}"));

        // A local server whose /eds/auth answers status 0 with a message; the agent hands that
        // message back as the handshake answer.
        HttpServer closed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        closed.createContext("/eds/auth", exchange -> {
            byte[] body = "{\"status\":\"0\",\"message\":\"Портал закрыт\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        closed.start();
        String closedUrl = "{\"url\":\"http://127.0.0.1:" + closed.getAddress().getPort() + "/eds\"}";
        assertEquals("Портал закрыт", page.ask("Auth", "getKey", "new", closedUrl));
        closed.stop(0);
        // After this server stops, the failed request gives the generic authorization error text.
        assertEquals("Ошибка авторизации", page.ask("Auth", "getKey", "new", closedUrl), "no answer from the portal");
        // Failed handshakes leave the page unauthorized.
        assertEquals("false", page.ask("auth", "isAuth", "current", "{}"));

        assertEquals("Авторизован.", page.handshake());
        // Controller names match regardless of case: AUTH, auth and Auth all reach the same
        // controller.
        assertEquals("true", page.ask("AUTH", "isAuth", "current", "{}"));
        // An unknown controller still gets "false" after a successful handshake.
        assertEquals("false", page.ask("Nosuch", "isAuth", "new", "{}"));
        // After destroy, "current" still answers true, so the authorized state outlives the
        // destroyed controller.
        assertEquals("true", page.ask("auth", "isAuth", "destroy", "{}"));
        assertEquals("true", page.ask("auth", "isAuth", "current", "{}"), "a new controller after destroy");
        // A fresh page on the TLS socket is authorized at once with "new", so the handshake state
        // is not tied to the page's own connection.
        assertEquals("true", new Page("wss://127.0.0.1:" + tlsPort).ask("auth", "isAuth", "new", "{}"));
    }

    static void verifyKalkan(String sign, byte[] content) throws Exception {
        byte[] der = Base64.getDecoder().decode(sign);
        CMSSignedData cms = content == null ? new CMSSignedData(der) : new CMSSignedData(new CMSProcessableByteArray(content), der);
        SignerInformation signer = (SignerInformation) cms.getSignerInfos().getSigners().iterator().next();
        // The signer certificate is taken from the certificates carried in the CMS and matched by
        // the signer's ID, so every signature checked here must include its certificate.
        X509Certificate cert = (X509Certificate) cms.getCertificatesAndCRLs("Collection", "KALKAN").getCertificates(signer.getSID()).iterator().next();
        assertTrue(signer.verify(cert, "KALKAN"));
    }

    @Test
    void signsOnAKeyFileForTheNationalCa() throws Exception {
        Page page = new Page("ws://127.0.0.1:" + port);
        page.handshake();
        String url = portal + "/eds/doc/doc.txt";
        // sss is the length of DOC's Base64 text: DOC has 38 UTF-8 bytes, giving 4 × 13 = 52
        // characters.
        String size = String.valueOf(Base64.getEncoder().encode(DOC).length);
        // Both esedo and the empty type verify with DOC supplied separately, whereas ez_signer
        // below verifies from content carried inside the CMS.
        for (String type : new String[] {"esedo", ""}) {
            verifyKalkan(page.sign("getSsUrlAndSign", "НУЦ", "PKCS12", "et", type, "p", Fixtures.PWD, "a", "key", "f", p12,
                    "fs", "doc.txt", "ss", url, "sss", size, "t", ""), DOC);
        }
        verifyKalkan(page.sign("getSsUrlAndSign", "НУЦ", "PKCS12", "et", "ez_signer", "p", Fixtures.PWD, "a", "key", "f", p12,
                "fs", "doc.txt", "ss", url, "sss", size, "t", ""), null);

        // xml_signer returns a signed XML document instead of CMS, and its sss is the Base64
        // length of the XML file.
        String xml = page.sign("getSsUrlAndSign", "НУЦ", "PKCS12", "et", "xml_signer", "p", Fixtures.PWD, "a", "key", "f", p12,
                "fs", "doc.xml", "ss", portal + "/eds/doc/doc.xml", "sss", String.valueOf(Base64.getEncoder().encode(XML).length), "t", "");
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        // The certificate comes from the first X509Certificate element in any namespace,
        // MIME-decoded because its text may contain line breaks.
        X509Certificate cert = (X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.getMimeDecoder().decode(doc.getElementsByTagNameNS("*", "X509Certificate").item(0).getTextContent())));
        // Validation uses that certificate's public key and the first Signature element, so both
        // the signature value and its references are checked.
        DOMValidateContext context = new DOMValidateContext(KeySelector.singletonKeySelector(cert.getPublicKey()),
                doc.getElementsByTagNameNS("*", "Signature").item(0));
        assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));

        // For getSpUrlAndSign, ss holds the Base64 SHA-256 digest of DOC instead of a URL, and sss
        // is empty.
        String digest = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(DOC));
        for (String type : new String[] {"esedo", ""}) {
            verifyKalkan(page.sign("getSpUrlAndSign", "НУЦ", "PKCS12", "et", type, "p", Fixtures.PWD, "a", "key", "f", p12,
                    "fs", "doc.txt", "ss", digest, "sss", "", "t", ""), DOC);
        }
        // createCMSSignatureAuth takes the key file, alias, password and digest directly in args,
        // with no portal URL.
        verifyKalkan(page.ask("sign", "createCMSSignatureAuth", "new", "{\"store_type\":\"PKCS12\",\"ca\":\"НУЦ\",\"file\":\"" + p12
                + "\",\"alias\":\"key\",\"pass\":\"" + Fixtures.PWD + "\",\"digest\":\"" + digest + "\",\"ocsp\":\"\"}"), DOC);

        // Under ЦА with a key file the result is empty, and the reason is kept for getLastError on
        // the same controller.
        assertEquals("", page.sign("getSsUrlAndSign", "ЦА", "PKCS12", "et", "", "p", Fixtures.PWD, "a", "key", "f", p12,
                "fs", "doc.txt", "ss", url, "sss", size, "t", ""));
        assertEquals("Ошибка подписи: Unknown EDS type", page.ask("sign", "getLastError", "current", "{}"));
        // An sss of 1 differs from the 52 Base64 characters of the fetched document, so signing
        // returns empty.
        assertEquals("", page.sign("getSsUrlAndSign", "НУЦ", "PKCS12", "et", "", "p", Fixtures.PWD, "a", "key", "f", p12,
                "fs", "doc.txt", "ss", url, "sss", "1", "t", ""), "the size of the document does not match");
    }

    @Test
    void signsOnATokenForTheGovernmentCa() throws Exception {
        Page page = new Page("ws://127.0.0.1:" + port);
        page.handshake();
        // Verification goes through the applet prepared by CryptoAppletTest, whose getLastError
        // explains a failure in the assertion message.
        CryptoApplet applet = CryptoAppletTest.applet;
        // Token signing leaves store_type empty; f names the reader R1, a the key alias, p its
        // password, and t a time value.
        String sign = page.sign("getSsUrlAndSign", "УЦГО", "", "et", "", "p", "1111", "a", "sign", "f", "R1", "fs", "doc.txt",
                "ss", portal + "/eds/doc/doc.txt", "sss", "", "t", "2026-12-17 10:00");
        assertTrue(applet.verifyPkcs7(sign, new String(DOC, StandardCharsets.UTF_8), CryptoApplet.STRING), applet.getLastError());
        // For this CA the digest comes from UtilCM.getGostHash rather than SHA-256.
        String digest = Base64.getEncoder().encodeToString(UtilCM.getGostHash(DOC));
        sign = page.sign("getSpUrlAndSign", "УЦГО", "", "et", "", "p", "1111", "a", "sign", "f", "R1", "fs", "doc.txt",
                "ss", digest, "sss", "", "t", "2026-12-17 10:00");
        assertTrue(applet.verifyPkcs7(sign, new String(DOC, StandardCharsets.UTF_8), CryptoApplet.STRING), applet.getLastError());
        sign = page.ask("sign", "createCMSSignatureAuth", "new", "{\"store_type\":\"\",\"ca\":\"УЦГО\",\"file\":\"R1\",\"alias\":\"sign\","
                + "\"pass\":\"1111\",\"digest\":\"" + digest + "\",\"ocsp\":\"BAA=\"}");
        assertTrue(applet.verifyPkcs7(sign, new String(DOC, StandardCharsets.UTF_8), CryptoApplet.STRING), applet.getLastError());
        // The same signature must fail against different text, so a passing check is not the
        // result of verifyPkcs7 accepting anything.
        assertFalse(applet.verifyPkcs7(sign, "другой документ", CryptoApplet.STRING));

        // The result is ignored; this call leaves the page's current controller after a digest
        // signing, so the next call on "current" shows it can still sign content.
        page.sign("getSpUrlAndSign", "УЦГО", "", "et", "", "p", "1111", "a", "sign", "f", "R1", "fs", "doc.txt", "ss", digest, "sss", "", "t", "2026-12-17 10:00");
        sign = page.signOn("current", "getSsUrlAndSign", "УЦГО", "", "et", "", "p", "1111", "a", "sign", "f", "R1", "fs", "doc.txt",
                "ss", portal + "/eds/doc/doc.txt", "sss", "", "t", "2026-12-17 10:00");
        assertTrue(applet.verifyPkcs7(sign, new String(DOC, StandardCharsets.UTF_8), CryptoApplet.STRING), "content after a digest: " + sign);
        sign = page.sign("getSsUrlAndSign", "УЦГО", "", "et", "", "p", "3333", "a", "rsa3", "f", "R3", "fs", "doc.txt",
                "ss", portal + "/eds/doc/doc.txt", "sss", "", "t", "2026-12-17 10:00");
        assertTrue(applet.verifyPkcs7(sign, new String(DOC, StandardCharsets.UTF_8), CryptoApplet.STRING), "an RSA device: " + sign);
        // An alias the device lacks gives an empty result, and getLastError on the current
        // controller names that alias.
        assertEquals("", page.sign("getSsUrlAndSign", "УЦГО", "", "et", "", "p", "1111", "a", "nosuch", "f", "R1", "fs", "doc.txt",
                "ss", portal + "/eds/doc/doc.txt", "sss", "", "t", "2026-12-17 10:00"));
        String error = page.ask("sign", "getLastError", "current", "{}");
        assertTrue(error.contains("'nosuch' was not found"), error);
    }
}
