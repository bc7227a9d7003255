/*
 * Runs Knca_applet_esedo end to end against two keys issued by the test fixtures: a GOST key in a
 * PKCS12 file and an RSA key on a token. Each Base64 signature the applet returns is decoded and
 * verified with the Kalkan CMS classes, using its encapsulated content or DATA given as detached
 * content. Other tests cover XML signing, which succeeds only with the RSA key, the error codes
 * and messages left after failures, and KncaProviderUtil.createCAdES with a given or an empty
 * alias. Everything is skipped when no display is available.
 */
package knca_applet_esedo;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static talralix.Fixtures.*;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Hashtable;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;
import kz.gov.pki.kalkan.asn1.cms.Attribute;
import kz.gov.pki.kalkan.asn1.knca.KNCAObjectIdentifiers;
import kz.gov.pki.kalkan.asn1.pkcs.PKCSObjectIdentifiers;
import kz.gov.pki.kalkan.asn1.x509.X509Name;
import kz.gov.pki.kalkan.jce.provider.cms.CMSProcessableByteArray;
import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.pki.kalkan.jce.provider.cms.SignerInformation;
import kz.gov.pki.knca.applet.ResultWrapper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import talralix.KeyStoreUtil;
import talralix.KncaProviderUtil;
import talralix.Storage;
import utils.DataServer;

/** The applet's signatures on a GOST key file and on an RSA token, read back by the Kalkan CMS classes. */
class Knca_applet_esedoTest {

    private static final byte[] DATA = "Документ ЕСЭДО".getBytes(StandardCharsets.UTF_8);
    private static final byte[] XML = "<doc><text>Документ</text></doc>".getBytes(StandardCharsets.UTF_8);
    /**
     * Fixed bytes passed to the applet as the OCSP value, Base64-encoded or raw depending on the
     * method.
     */
    private static final byte[] OCSP = { 48, 3, 10, 1, 0 };
    /** storage, path, alias, password, digest algorithm */
    private static String[][] keys;
    /**
     * certs[i] is the certificate issued for keys[i], so the loops pair them by index.
     */
    private static X509Certificate[] certs;
    /**
     * URLs served by DataServer for the methods that fetch data instead of taking it inline.
     */
    private static String dataUrl;
    private static String xmlUrl;

    @BeforeAll
    static void keys() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the applet needs a display (Xvfb)");
        File dir = new File(DIR, "applet");
        dir.mkdirs();
        // Clears files from a previous run so the key file found below is the new one.
        for (File f : dir.listFiles()) {
            f.delete();
        }
        // GOST key pair generated into a PKCS12 file under dir; after issue certifies it,
        // setX509Certificate stores it and returns the key file path.
        String csr = KeyStoreUtil.genKeyPairAndGetCSR(Storage.PKCS12, dir.getPath(), null, PWD.toCharArray(),
                KNCAObjectIdentifiers.gost34311_95_with_gost34310_2004.getId(), 0, new X509Name("CN=ИВАНОВ ИВАН, C=KZ"), null, KALKAN);
        X509Certificate gost = issue(csr);
        String file = KeyStoreUtil.setX509Certificate(Storage.PKCS12, dir.getPath(), PWD.toCharArray(), gost, KALKAN);
        // The token set up by the fixtures, which receives a 2048-bit RSA key below.
        String reader = token("Kaztoken applet", "type=AKKaztokenStore\npassword=123456\nserial=KT3\n");
        csr = KeyStoreUtil.genKeyPairAndGetCSR(Storage.KAZTOKEN, reader, null, "123456".toCharArray(),
                PKCSObjectIdentifiers.sha256WithRSAEncryption.getId(), 2048, new X509Name("CN=ПЕТРОВ ПЕТР, C=KZ"), null, KALKAN);
        X509Certificate rsa = issue(csr);
        KeyStoreUtil.setX509Certificate(Storage.KAZTOKEN, reader, "123456".toCharArray(), rsa, KALKAN);
        // First alias on the token, which is the new RSA key while it is the only one.
        String tokenAlias = KeyStoreUtil.getKeyStoreEntries(Storage.KAZTOKEN, reader, null, "123456".toCharArray(), KALKAN).keySet().iterator().next();
        // Column 4 is the digest algorithm matching each key, which the FromMessageDigest methods
        // need: GOST 34.311-95 for the file key, SHA-256 for the RSA key.
        keys = new String[][] { { "PKCS12", file, KeyStoreUtil.getKeyStoreEntries(Storage.PKCS12, file, null, PWD.toCharArray(), KALKAN)
                .keySet().iterator().next(), PWD, KNCAObjectIdentifiers.gost34311_95.getId() },
            { "AKKaztokenStore", reader, tokenAlias, "123456", "SHA-256" } };
        certs = new X509Certificate[] { gost, rsa };
        dataUrl = DataServer.serve(DATA);
        xmlUrl = DataServer.serve(XML);
    }

    /**
     * Reads the signature as attached when content is null or as detached with content, checks the
     * first signer against cert with the Kalkan provider, and returns it for further checks.
     */
    private static SignerInformation verify(String sign, byte[] content, X509Certificate cert) throws Exception {
        assertFalse(sign.isEmpty());
        byte[] der = Base64.getDecoder().decode(sign);
        CMSSignedData signed = content == null ? new CMSSignedData(der) : new CMSSignedData(new CMSProcessableByteArray(content), der);
        SignerInformation signer = (SignerInformation) signed.getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify(cert, KALKAN.getName()));
        return signer;
    }

    /**
     * Checks the attributes the Esedo methods must add: two values read back by OID, two more that
     * must be present, and the content type the signer reports.
     */
    private static void assertEsedo(SignerInformation signer) {
        Hashtable<?, ?> attrs = signer.getSignedAttributes().toHashtable();
        assertEquals("ESEDO", ((Attribute) attrs.get(new DERObjectIdentifier("1.2.840.113549.1.9.13"))).getAttrValues().getObjectAt(0).toString());
        assertEquals("a.txt;b.txt", ((Attribute) attrs.get(new DERObjectIdentifier("1.2.840.113549.1.9.77"))).getAttrValues().getObjectAt(0).toString());
        assertNotNull(attrs.get(new DERObjectIdentifier("1.3.6.1.5.5.7.48.1.1")));
        assertNotNull(attrs.get(new DERObjectIdentifier("1.3.6.1.4.1.6801.2.8")));
        assertEquals("1.3.6.1.4.1.6801.11.1.9", signer.getContentType().getId());
    }

    @Test
    void signsOnAKeyFileAndOnAToken() throws Exception {
        String ocsp = Base64.getEncoder().encodeToString(OCSP);
        String data = Base64.getEncoder().encodeToString(DATA);
        // Runs every applet method on each key: index 0 is the GOST file, index 1 the RSA token.
        for (int i = 0; i < keys.length; i++) {
            String[] k = keys[i];
            X509Certificate cert = certs[i];
            Knca_applet_esedo applet = new Knca_applet_esedo();
            assertEquals(cert, applet.getX509Certificate(k[0], k[1], k[2], k[3]));
            String attached = applet.createCMSSimpleSignature(k[0], k[1], k[2], k[3], data, true);
            // An attached signature must give back the bytes of DATA as its signed content.
            assertArrayEquals(DATA, (byte[]) new CMSSignedData(Base64.getDecoder().decode(attached)).getSignedContent().getContent());
            verify(attached, null, cert);
            // The Extra variant fetches the data from dataUrl; its detached output verifies only
            // with DATA supplied separately.
            verify(applet.createCMSSimpleSignatureExtra(k[0], k[1], k[2], k[3], dataUrl, DataServer.size(DATA), false), DATA, cert);
            assertEsedo(verify(applet.createCMSEsedoSignature(k[0], k[1], k[2], k[3], data, false, ocsp, "a.txt;b.txt"), DATA, cert));
            assertEsedo(verify(applet.createCMSEsedoSignatureExtra(k[0], k[1], k[2], k[3], dataUrl, "-1", false, ocsp, "a.txt;b.txt"), DATA, cert));

            // Digest made with the key's own algorithm from k[4]; the resulting signature must
            // verify against DATA as detached content.
            byte[] digest = MessageDigest.getInstance(k[4], KALKAN).digest(DATA);
            ResultWrapper rw = applet.createCMSSignatureFromMessageDigest(k[0], k[1], k[2], k[3], digest);
            assertEquals("NONE", rw.getErrorCode());
            verify(rw.getResult().toString(), DATA, cert);
            // Unlike the Base64 string above, this method takes the OCSP bytes raw.
            rw = applet.createCMSEsedoSignatureFromMessageDigest(k[0], k[1], k[2], k[3], digest, false, OCSP, "a.txt;b.txt");
            assertEsedo(verify(rw.getResult().toString(), DATA, cert));

            // the password set by the user stands in for an empty one
            applet.setPassword(k[3]);
            verify(applet.createCMSSimpleSignature(k[0], k[1], k[2], "", data, true), null, cert);
        }
    }

    @Test
    void signsXmlWithRsaKeys() throws Exception {
        String[] k = keys[1];
        Knca_applet_esedo applet = new Knca_applet_esedo();
        // Signs the XML fetched from xmlUrl with the RSA token key; the first ds:Signature element
        // is then validated with the certificate's public key.
        String xml = applet.signXml(k[0], k[1], k[2], k[3], xmlUrl, DataServer.size(XML), false, null, null);
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(
                new DOMValidateContext(certs[1].getPublicKey(), doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0)));
        assertTrue(signature.validate(new DOMValidateContext(certs[1].getPublicKey(), doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0))));
        k = keys[0];
        // With the GOST key signXml returns an empty string and leaves an error mentioning RSA.
        assertEquals("", applet.signXml(k[0], k[1], k[2], k[3], xmlUrl, "-1", false, null, null));
        assertTrue(applet.getLastError().contains("RSA"));
    }

    @Test
    void failuresLeaveTheirError() throws Exception {
        // Each failure returns an empty string, null or an error code rather than throwing, and
        // leaves a last error.
        String[] k = keys[0];
        Knca_applet_esedo applet = new Knca_applet_esedo();
        assertEquals("", applet.createCMSSimpleSignature(k[0], k[1], k[2], "wrong1", "AAAA", false));
        assertFalse(applet.getLastError().isEmpty());
        // A size of "3", unlike the DataServer.size value used elsewhere, ends in the applet's
        // damaged-string error.
        assertEquals("", applet.createCMSEsedoSignatureExtra(k[0], k[1], k[2], k[3], dataUrl, "3", false, null, null));
        assertTrue(applet.getLastError().contains("Страка для подписи повреждена"));
        // An unknown storage name gives SIGN_ERROR as the result code but UNKNOWN_STORAGE as the
        // last error.
        assertEquals("SIGN_ERROR", applet.createCMSSignatureFromMessageDigest("NOSUCH", k[1], k[2], k[3], new byte[32]).getErrorCode());
        assertEquals("UNKNOWN_STORAGE", applet.getLastError());
        assertNull(applet.getX509Certificate(k[0], k[1], "nosuchalias", k[3]));
        assertEquals("UNKNOWN_CERTIFICATE_TYPE", applet.getKeys(k[0], k[1], k[3], "NOSUCH").getErrorCode());
    }

    @Test
    void createsCAdESForTheGivenOrTheFirstSigningKey() throws Exception {
        // Both the RSA alias and an empty alias must sign with the token's only key and carry
        // signingCertificateV2.
        for (String alias : new String[] { keys[1][2], "" }) {
            String sign = new KncaProviderUtil().createCAdES(keys[1][0], keys[1][1], alias, keys[1][3], dataUrl, DataServer.size(DATA), true);
            SignerInformation signer = verify(sign, null, certs[1]);
            assertNotNull(signer.getSignedAttributes().get(PKCSObjectIdentifiers.id_aa_signingCertificateV2));
        }
        // a second key on the token: no alias takes the first line of getKeys
        String csr = KeyStoreUtil.genKeyPairAndGetCSR(Storage.KAZTOKEN, keys[1][1], null, keys[1][3].toCharArray(),
                PKCSObjectIdentifiers.sha256WithRSAEncryption.getId(), 1024, new X509Name("CN=СИДОРОВ СИДОР, C=KZ"), null, KALKAN);
        X509Certificate second = issue(csr);
        KeyStoreUtil.setX509Certificate(Storage.KAZTOKEN, keys[1][1], keys[1][3].toCharArray(), second, KALKAN);
        String sign = new KncaProviderUtil().createCAdES(keys[1][0], keys[1][1], "", keys[1][3], dataUrl, DataServer.size(DATA), true);
        assertFalse(sign.isEmpty());
        SignerInformation signer = (SignerInformation) new CMSSignedData(Base64.getDecoder().decode(sign)).getSignerInfos().getSigners().iterator().next();
        // With two keys the test accepts either certificate, since it does not settle which key
        // getKeys lists first.
        assertTrue(signer.verify(certs[1], KALKAN.getName()) || signer.verify(second, KALKAN.getName()));
        // An unknown storage makes createCAdES return an empty string.
        assertEquals("", new KncaProviderUtil().createCAdES("NOSUCH", keys[1][1], "", keys[1][3], dataUrl, "-1", true));
    }
}
