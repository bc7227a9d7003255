/*
 * Runs CryptoService.main as a command line with the verbs signf, verify, tsp and ocsp. It checks
 * what main prints, what it writes to a log file and the files it produces, using KALKAN CMS, TSP
 * and OCSP classes and local test authorities. All tests share one temporary folder, one RSA test
 * CA, one document and one log, set up once. readLog empties the log on each read, so tests call
 * it before a run to drop earlier lines and after it to see only that run's. Most signatures come
 * from signf; one that needs a shape signf does not make is built here.
 */
package kz.gallavo.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.sun.net.httpserver.HttpServer;

import kz.gov.pki.kalkan.asn1.ASN1EncodableVector;
import kz.gov.pki.kalkan.asn1.DEREncodable;
import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;
import kz.gov.pki.kalkan.asn1.DEROctetString;
import kz.gov.pki.kalkan.asn1.DERSet;
import kz.gov.pki.kalkan.asn1.cms.Attribute;
import kz.gov.pki.kalkan.asn1.cms.AttributeTable;
import kz.gov.pki.kalkan.asn1.cms.CMSAttributes;
import kz.gov.pki.kalkan.asn1.cms.CMSObjectIdentifiers;
import kz.gov.pki.kalkan.asn1.x509.CRLDistPoint;
import kz.gov.pki.kalkan.asn1.x509.DistributionPoint;
import kz.gov.pki.kalkan.asn1.x509.DistributionPointName;
import kz.gov.pki.kalkan.asn1.x509.GeneralName;
import kz.gov.pki.kalkan.asn1.x509.GeneralNames;
import kz.gov.pki.kalkan.asn1.x509.X509Extensions;
import kz.gov.pki.kalkan.jce.provider.KalkanProvider;
import kz.gov.pki.kalkan.jce.provider.cms.CMSProcessableByteArray;
import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedDataGenerator;
import kz.gov.pki.kalkan.jce.provider.cms.SimpleAttributeTableGenerator;
import kz.gov.pki.kalkan.jce.provider.cms.SignerInformation;
import kz.gov.pki.kalkan.tsp.TSPValidationException;
import kz.gov.pki.kalkan.tsp.TimeStampResponse;
import kz.gov.pki.kalkan.util.encoders.Hex;
import kz.gov.pki.kalkan.x509.X509V3CertificateGenerator;
import kz.security.stubs.pki.OcspResponder;
import kz.security.stubs.pki.TestCa;
import kz.security.stubs.pki.TimeStampAuthority;

class CryptoServiceTest
{
    /**
     * Static, so one folder serves the whole class, and files such as the log and the document
     * persist across tests.
     */
    @TempDir
    static Path dir;
    /**
     * Shared by all tests. The OCSP test revokes one of its certificates, and that revocation
     * stays for the rest of the run.
     */
    static TestCa rsaCa;
    static File doc;
    static File log;
    static File caDir;

    @BeforeAll
    static void setUp() throws Exception
    {
        // as in the service's own run, KALKAN reads the key files: the CA stand-in adds BC only after it
        java.security.Security.addProvider(new KalkanProvider());
        rsaCa = TestCa.open(dir.resolve("ca-rsa").toFile(), "SHA256withRSA");
        doc = file("doc.txt");
        Files.write(doc.toPath(), "Документ на подпись".getBytes(StandardCharsets.UTF_8));
        log = file("log.txt");
        // The CA's certs folder is what verify gets as its CA directory. It holds ca.cer, which
        // one test copies.
        caDir = dir.resolve("ca-rsa/certs").toFile();
    }

    static File file(String name)
    {
        return dir.resolve(name).toFile();
    }

    /**
     * Swaps System.out for an autoflushing buffer around main and restores it in finally even if
     * main throws, so later output is not captured. The buffer is decoded with the platform
     * charset.
     */
    static String run(String... args)
    {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try
        {
            CryptoService.main(args);
        }
        finally
        {
            System.setOut(old);
        }
        return out.toString();
    }

    /**
     * Returns the log's text, or empty if the log does not exist yet, then truncates it so the
     * next read sees only new lines.
     */
    static String readLog() throws Exception
    {
        String text = log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
        Files.write(log.toPath(), new byte[0]);
        return text;
    }

    /** A key file of the test CA and its detached signature of doc, made by signf. */
    static File sign(TestCa ca, String sigAlg, String name) throws Exception
    {
        ca.issueKeyFile("CN=" + name + ", C=KZ", "secret", sigAlg, file(name + ".p12"));
        File sig = file(name + ".p7s");
        // signf takes the log, key file, password, data and output signature, in that order.
        String out = run("signf", log.getPath(), file(name + ".p12").getPath(), "secret", doc.getPath(), sig.getPath());
        // That marker on standard output counts as success; on failure the output is shown in the
        // message.
        assertTrue(out.contains("Create time sign: "), out);
        return sig;
    }

    /** A key file name.p12 (password secret) whose certificate from the RSA test CA runs from notBefore to notAfter and has only the extension given. */
    static KeyStore keyFile(String name, long notBefore, long notAfter, DERObjectIdentifier oid, DEREncodable ext) throws Exception
    {
        KeyPair pair = TestCa.generateKeyPair("SHA256withRSA");
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        // nanoTime gives each certificate made in one run its own serial.
        gen.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
        gen.setIssuerDN(rsaCa.cert.getSubjectX500Principal());
        gen.setSubjectDN(new X500Principal("CN=" + name + ", C=KZ"));
        gen.setNotBefore(new Date(notBefore));
        gen.setNotAfter(new Date(notAfter));
        gen.setPublicKey(pair.getPublic());
        gen.setSignatureAlgorithm("SHA256withRSA");
        // With oid null the certificate carries no extension at all.
        if (oid != null)
            gen.addExtension(oid, false, ext);
        KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
        // Loading null makes an empty store to fill.
        ks.load(null, null);
        // The certificate is signed with the CA's key through KALKAN, and the chain holds only
        // this leaf.
        ks.setKeyEntry("key", pair.getPrivate(), "secret".toCharArray(), new Certificate[] { gen.generate(rsaCa.key, "KALKAN") });
        try (FileOutputStream out = new FileOutputStream(file(name + ".p12")))
        {
            ks.store(out, "secret".toCharArray());
        }
        // Returned so a caller can take the key and certificate without reading the file back.
        return ks;
    }

    /**
     * Each row pairs a signature algorithm with the digest OID expected in the signer info. The
     * GOST row gets its own CA in ca-gost.
     */
    @ParameterizedTest
    @CsvSource({ "SHA256withRSA, 2.16.840.1.101.3.4.2.1", "SHA1withRSA, 1.3.14.3.2.26", "GOST3411withECGOST3410, 1.2.398.3.10.1.3.1" })
    void signfMakesADetachedSignatureWithTheCertificatesDigest(String sigAlg, String digestOid) throws Exception
    {
        TestCa ca = TestCa.open(dir.resolve(TestCa.isGost(sigAlg) ? "ca-gost" : "ca-rsa").toFile(), sigAlg);
        File sig = sign(ca, sigAlg, "signf-" + sigAlg);
        assertTrue(readLog().contains("Run Crypto Service parametr: signf"));

        // The signature is detached, so the document is given alongside it.
        CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(Files.readAllBytes(doc.toPath())), Files.readAllBytes(sig.toPath()));
        SignerInformation signer = (SignerInformation) cms.getSignerInfos().getSigners().iterator().next();
        // The signer's certificate is found among those embedded in the signature by its signer
        // ID.
        X509Certificate cert = (X509Certificate) cms.getCertificatesAndCRLs("Collection", "KALKAN").getCertificates(signer.getSID()).iterator().next();
        assertEquals(digestOid, signer.getDigestAlgOID());
        assertTrue(signer.verify(cert, "KALKAN"));
        // Parsed without the document, the signature has no signed content, which shows the data
        // was not embedded.
        assertEquals(null, new CMSSignedData(Files.readAllBytes(sig.toPath())).getSignedContent());
    }

    @Test
    void usageAndWrongPassword() throws Exception
    {
        // Too few arguments for signf print the usage text.
        assertTrue(run("signf", log.getPath()).startsWith("usage:"));

        rsaCa.issueKeyFile("CN=Wrong, C=KZ", "secret", "SHA256withRSA", file("wrong.p12"));
        File sig = file("wrong.p7s");
        // A wrong password must leave no signature file.
        run("signf", log.getPath(), file("wrong.p12").getPath(), "not-the-password", doc.getPath(), sig.getPath());
        assertFalse(sig.exists());
    }

    @Test
    void verifyLogsTheCertificateAndChecksTheSignature() throws Exception
    {
        File sig = sign(rsaCa, "SHA256withRSA", "verify");
        // Drops signf's lines so the checks see only verify's.
        readLog();
        File certOut = file("verify.cer");
        // verify takes the log, the signature, the data, a path to write the signer's certificate
        // and the CA directory.
        run("verify", log.getPath(), sig.getPath(), doc.getPath(), certOut.getPath(), caDir.getPath());
        String text = readLog();
        // Every line must appear: the subject, key usage bits, CRL and delta CRL points, OCSP and
        // caIssuers access, and both verification results.
        for (String line : new String[] { "\tSubject: C=KZ,CN=verify", "\tKey usage: ", "\t\tdigitalSignature", "\t\t1.3.6.1.5.5.7.3.2",
                "\tCRL point 2: http://crl1.test.kz/ca.crl", "\tDelta CRL point 1: http://crl.test.kz/ca_d.crl", "\tOCSP point: ",
                "\tcaIssuers: ", "\tCertificate signature verified", "PKCS#7 signature verified" })
        {
            assertTrue(text.contains(line), line + " in\n" + text);
        }
        // The expected hash is the hex SHA-256 of the document, matching the SHA256withRSA signer.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(doc.toPath()));
        assertTrue(text.contains("Hash: " + Hex.encodeStr(hash)), text);
        X509Certificate cert = OCSPHelper.loadCertFromFile(certOut.getPath());
        // getName gives RFC 2253 form, CN=verify,C=KZ; adding a space after the comma gives the
        // expected text.
        assertEquals("CN=verify, C=KZ", cert.getSubjectX500Principal().getName().replace(",", ", "));
    }

    @Test
    void verifyTakesACertificateWithoutTheOptionalExtensions() throws Exception
    {
        // a CRL point of one URI; no delta CRL point, key usage or extended key usage
        keyFile("plain", System.currentTimeMillis() - 60000, System.currentTimeMillis() + 3600000, X509Extensions.CRLDistributionPoints,
                new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(new DistributionPointName(
                        new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, "http://crl.test.kz/ca.crl"))), null, null) }));
        File sig = file("plain.p7s");
        run("signf", log.getPath(), file("plain.p12").getPath(), "secret", doc.getPath(), sig.getPath());
        readLog();
        run("verify", log.getPath(), sig.getPath(), doc.getPath(), file("plain.cer").getPath(), caDir.getPath());
        String text = readLog();
        // The three lines must be adjacent, so for a certificate without key usage or other points
        // nothing is logged between the CRL point and the results.
        assertTrue(text.contains("\tCRL point 1: http://crl.test.kz/ca.crl\n\tCertificate signature verified\nPKCS#7 signature verified"), text);
    }

    @Test
    void verifyRefusesAnExpiredCertificateWithoutSigningTime() throws Exception
    {
        // Valid from two hours ago to one hour ago, so already expired when verified.
        KeyStore ks = keyFile("expired", System.currentTimeMillis() - 7200000, System.currentTimeMillis() - 3600000, null, null);
        // a detached signature with no signing time, which signf would add
        ASN1EncodableVector attrs = new ASN1EncodableVector();
        // Only content type and message digest are signed. The digest is SHA-256 of the document,
        // matching DIGEST_SHA256.
        attrs.add(new Attribute(CMSAttributes.contentType, new DERSet(CMSObjectIdentifiers.data)));
        attrs.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(doc.toPath()))))));
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addSigner((PrivateKey) ks.getKey("key", "secret".toCharArray()), (X509Certificate) ks.getCertificate("key"), CMSSignedDataGenerator.DIGEST_SHA256,
                new SimpleAttributeTableGenerator(new AttributeTable(attrs)), null);
        // The signer's certificate is embedded so verify can find it in the signature.
        gen.addCertificatesAndCRLs(CertStore.getInstance("Collection", new CollectionCertStoreParameters(Arrays.asList(ks.getCertificate("key")))));
        File sig = file("expired.p7s");
        Files.write(sig.toPath(), gen.generate(new CMSProcessableByteArray(Files.readAllBytes(doc.toPath())), "KALKAN").getEncoded());
        readLog();
        run("verify", log.getPath(), sig.getPath(), doc.getPath(), file("expired.cer").getPath(), caDir.getPath());
        String text = readLog();
        // verify must report the signature invalid and never report it verified.
        assertTrue(text.contains("PKCS#7 signature not valid"), text);
        assertFalse(text.contains("PKCS#7 signature verified"), text);
    }

    @Test
    void verifyFindsTheCaBesideFoldersInTheCaDirectory() throws Exception
    {
        File sig = sign(rsaCa, "SHA256withRSA", "mixed");
        File mixed = file("ca-mixed");
        // mkdirs creates ca-mixed and its crl subfolder. ca.cer then sits beside it, next to an
        // empty old folder.
        new File(mixed, "crl").mkdirs();
        Files.copy(new File(caDir, "ca.cer").toPath(), new File(mixed, "ca.cer").toPath());
        new File(mixed, "old").mkdir();
        readLog();
        run("verify", log.getPath(), sig.getPath(), doc.getPath(), file("mixed.cer").getPath(), mixed.getPath());
        // verify must still find the CA certificate among the folders.
        assertTrue(readLog().contains("\tCertificate signature verified"));
    }

    @Test
    void verifyRefusesChangedDataAndAnUnknownCa() throws Exception
    {
        File sig = sign(rsaCa, "SHA256withRSA", "tampered");
        File changed = file("changed.txt");
        // The text looks like the document, but one letter is a different character, so its bytes
        // and digest differ.
        Files.write(changed.toPath(), "Документ на подпиcь".getBytes(StandardCharsets.UTF_8));
        readLog();
        run("verify", log.getPath(), sig.getPath(), changed.getPath(), file("t.cer").getPath(), caDir.getPath());
        String text = readLog();
        assertTrue(text.contains("PKCS#7 signature not valid"), text);
        assertFalse(text.contains("PKCS#7 signature verified"), text);

        // An empty CA directory leaves the certificate unverified and the signature invalid.
        File emptyCaDir = file("no-ca");
        emptyCaDir.mkdir();
        run("verify", log.getPath(), sig.getPath(), doc.getPath(), file("u.cer").getPath(), emptyCaDir.getPath());
        text = readLog();
        assertFalse(text.contains("Certificate signature verified"), text);
        assertTrue(text.contains("PKCS#7 signature not valid"), text);
    }

    @Test
    void tspAsksTheTimeStampAuthority() throws Exception
    {
        // A time-stamp authority built on the RSA test CA, started on a free port.
        TimeStampAuthority tsa = new TimeStampAuthority(rsaCa);
        HttpServer server = tsa.start(0);
        try
        {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            byte[] hash = MessageDigest.getInstance("SHA-256").digest("data".getBytes());
            File hashFile = file("hash.bin");
            Files.write(hashFile.toPath(), hash);
            File out = file("tsp.resp");
            readLog();
            // tsp takes the log, a file holding the hash, the authority's URL and the output path.
            run("tsp", log.getPath(), hashFile.getPath(), url, out.getPath());
            assertTrue(readLog().contains("\thash: " + Hex.encodeStr(hash)));
            TimeStampResponse resp = new TimeStampResponse(Files.readAllBytes(out.toPath()));
            // The token must stamp exactly the hash sent, and TSPUtil must extract the authority's
            // own certificate.
            assertArrayEquals(hash, resp.getTimeStampToken().getTimeStampInfo().getMessageImprintDigest());
            assertArrayEquals(tsa.getCertificate().getEncoded(),
                    TSPUtil.getTSPCertificate(resp.getTimeStampToken(), new KalkanProvider()).getEncoded());
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    void tspRefusesAnAnswerForAnotherRequest() throws Exception
    {
        TimeStampAuthority tsa = new TimeStampAuthority(rsaCa);
        // An answer made for another request: a GOST digest OID and 32 zero bytes.
        byte[] other = tsa.answer(new kz.gov.pki.kalkan.tsp.TimeStampRequestGenerator().generate("1.2.398.3.10.1.3.1", new byte[32]).getEncoded());
        // The server replays that fixed answer to any request.
        HttpServer server = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, other.length);
            exchange.getResponseBody().write(other);
            exchange.close();
        });
        server.start();
        try
        {
            // Asking about the bytes 1 to 32 and receiving the answer made for zeros must fail
            // validation.
            assertThrows(TSPValidationException.class, () -> TSPUtil.getTimeStampResponse(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16,
                    17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32 }, "http://127.0.0.1:" + server.getAddress().getPort(), new KalkanProvider()));
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    void ocspAsksTheResponderAndTheHelperReadsItsAnswer() throws Exception
    {
        X509Certificate cert = rsaCa.issueKeyFile("CN=OCSP, C=KZ", "secret", "SHA256withRSA", file("ocsp.p12"));
        File certFile = file("ocsp.cer");
        // The certificate is written DER-encoded for the ocsp verb.
        Files.write(certFile.toPath(), cert.getEncoded());
        File out = file("ocsp.resp");
        // a responder whose answer comes in two pieces
        HttpServer server = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try
            {
                byte[] answer = OcspResponder.answer(rsaCa, exchange.getRequestBody().readAllBytes());
                // A length of 0 makes HttpServer send the body chunked, with no length known in
                // advance.
                exchange.sendResponseHeaders(200, 0);
                // The first 100 bytes go out, then a flush, a 200 ms pause and the rest. A client
                // that stops after one read would hold a truncated answer.
                exchange.getResponseBody().write(answer, 0, 100);
                exchange.getResponseBody().flush();
                Thread.sleep(200);
                exchange.getResponseBody().write(answer, 100, answer.length - 100);
            }
            catch (Exception e)
            {
                // Errors are only printed, and the exchange is closed either way.
                e.printStackTrace();
            }
            exchange.close();
        });
        server.start();
        try
        {
            readLog();
            // ocsp takes the log, the certificate file, the responder URL and the output path.
            run("ocsp", log.getPath(), certFile.getPath(), "http://127.0.0.1:" + server.getAddress().getPort() + "/", out.getPath());
        }
        finally
        {
            server.stop(0);
        }
        String text = readLog();
        assertTrue(text.contains("\tSubject: CN=OCSP"), text);
        // The saved file must hold the complete answer and parse to good.
        assertEquals("good", OCSPHelper.getOCSPStatus(Files.readAllBytes(out.toPath())));

        // The helper's own request, reused for the next three answers.
        byte[] request = OCSPHelper.generateRequest(cert, "TestRequest").getDEREncoded();
        assertEquals("good", OCSPHelper.getOCSPStatus(OcspResponder.answer(rsaCa, request)));
        rsaCa.revoke(cert.getSerialNumber());
        // After revocation in the shared CA, the same request answers revoked.
        assertEquals("revoked", OCSPHelper.getOCSPStatus(OcspResponder.answer(rsaCa, request)));
        TestCa otherCa = TestCa.open(file("ca-other"), "SHA256withRSA");
        // A CA that never issued the certificate answers unknown.
        assertEquals("unknown", OCSPHelper.getOCSPStatus(OcspResponder.answer(otherCa, request)));
    }
}
