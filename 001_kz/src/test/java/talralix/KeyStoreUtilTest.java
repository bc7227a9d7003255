/*
 * Exercises KeyStoreUtil on PKCS#12 and JKS files and on file-backed token readers, using the
 * Fixtures test CA and provider. Keys are made through genKeyPairAndGetCSR, whose request must
 * verify, and issue answers it from the test CA. setX509Certificate then writes the answer back,
 * finding the matching key and returning where it stored it. Entries are read back by storage,
 * path or reader, certificate type and password. Failures are checked by the
 * ProviderUtilExceptionCode they carry. Readers are folders written by Fixtures.token, each test
 * using its own names.
 */
package talralix;

import static org.junit.jupiter.api.Assertions.*;
import static talralix.Fixtures.*;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kz.gov.pki.kalkan.asn1.knca.KNCAObjectIdentifiers;
import kz.gov.pki.kalkan.asn1.pkcs.PKCSObjectIdentifiers;
import kz.gov.pki.kalkan.asn1.x509.KeyUsage;
import kz.gov.pki.kalkan.asn1.x509.X509Extensions;
import kz.gov.pki.kalkan.asn1.x509.X509ExtensionsGenerator;
import kz.gov.pki.kalkan.asn1.x509.X509Name;
import kz.gov.pki.kalkan.jce.PKCS10CertificationRequest;
import kz.gov.pki.kalkan.util.encoders.Base64;
import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.exception.ProviderUtilExceptionCode;
import kz.gov.pki.reference.KNCACertificateType;
import kz.gov.pki.reference.KeyStoreEntry;
import kz.gov.pki.reference.PublicPartInfo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The tests share the DIR tree and the token folders with Fixtures; each test uses its own file
 * and reader names.
 */
class KeyStoreUtilTest {

    /**
     * Signature algorithm OIDs given to genKeyPairAndGetCSR; each leads to a different file-name
     * prefix below.
     */
    private static final String RSA1 = PKCSObjectIdentifiers.sha1WithRSAEncryption.getId();
    private static final String RSA256 = PKCSObjectIdentifiers.sha256WithRSAEncryption.getId();
    private static final String KNCA_GOST = KNCAObjectIdentifiers.gost34311_95_with_gost34310_2004.getId();

    /**
     * Runs e, requires a ProviderUtilException, and returns its code; any other outcome fails the
     * test.
     */
    private static ProviderUtilExceptionCode code(Executable e) {
        return assertThrows(ProviderUtilException.class, e).getCode();
    }

    /**
     * The same request with no extensions.
     */
    private static String csr(Storage storage, String container, String alias, String pwd, String alg, String dn) throws Exception {
        return csr(storage, container, alias, pwd, alg, dn, null);
    }

    private static String csr(Storage storage, String container, String alias, String pwd, String alg, String dn,
            X509ExtensionsGenerator extensions) throws Exception {
        // Key size 1024 is asked for every algorithm. The request is verified with its own public
        // key through the provider, so a broken request fails here rather than at the CA.
        String csr = KeyStoreUtil.genKeyPairAndGetCSR(storage, container, alias, pwd.toCharArray(), alg, 1024, new X509Name(dn), extensions, KALKAN);
        assertTrue(new PKCS10CertificationRequest(Base64.decode(csr)).verify(KALKAN.getName()));
        return csr;
    }

    @Test
    void fileKeysAreMadeCertifiedAndListed() throws Exception {
        // Emptied first, because setX509Certificate searches this folder for the matching key and
        // files from earlier runs would be searched too.
        File dir = new File(DIR, "gen");
        dir.mkdirs();
        for (File f : dir.listFiles()) {
            f.delete();
        }
        // One key per algorithm lands in the same folder, and each certificate must find its own
        // key.
        for (String alg : new String[] { RSA1, RSA256, KNCA_GOST }) {
            X509Certificate cert = issue(csr(Storage.PKCS12, dir.getPath(), null, PWD, alg, "CN=ИВАНОВ ИВАН, C=KZ"));
            // Given the folder, setX509Certificate returns the file it stored into; the name
            // starts with RSA_, RSA256_ or GOSTKNCA_ by algorithm.
            String path = KeyStoreUtil.setX509Certificate(Storage.PKCS12, dir.getPath(), PWD.toCharArray(), cert, KALKAN);
            Map<String, KeyStoreEntry> entries = KeyStoreUtil.getKeyStoreEntries(Storage.PKCS12, path, KNCACertificateType.SIGN, PWD.toCharArray(), KALKAN);
            // The first SIGN entry of that file carries the issued certificate.
            assertEquals(cert, entries.values().iterator().next().getCertificate(), alg);
            assertTrue(new File(path).getName().startsWith(alg.equals(RSA1) ? "RSA_" : alg.equals(RSA256) ? "RSA256_" : "GOSTKNCA_"));
        }
        // an authentication certificate (the key usage that the request asks for) renames its file
        X509ExtensionsGenerator usage = new X509ExtensionsGenerator();
        // Asking for digitalSignature plus keyEncipherment makes the stored file start with
        // AUTH_RSA256_, and it is listed only under AUTHENTICATION.
        usage.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
        X509Certificate auth = issue(csr(Storage.PKCS12, dir.getPath(), null, PWD, RSA256, "CN=ИВАНОВ ИВАН, C=KZ", usage));
        String path = KeyStoreUtil.setX509Certificate(Storage.PKCS12, dir.getPath(), PWD.toCharArray(), auth, KALKAN);
        assertTrue(new File(path).getName().startsWith("AUTH_RSA256_") && new File(path).isFile());
        assertTrue(KeyStoreUtil.getKeyStoreEntries(Storage.PKCS12, path, KNCACertificateType.SIGN, PWD.toCharArray(), KALKAN).isEmpty());
        assertEquals(1, KeyStoreUtil.getKeyStoreEntries(Storage.PKCS12, path, KNCACertificateType.AUTHENTICATION, PWD.toCharArray(), KALKAN).size());
        // another person's key file (another password), listed first, is passed over
        X509Certificate mine = issue(csr(Storage.PKCS12, dir.getPath(), null, PWD, RSA1, "CN=ИВАНОВ ИВАН, C=KZ"));
        // A key file under another password is renamed, up to 9999 times, until the folder lists
        // it first. setX509Certificate must then pass over the file it cannot open and still store
        // this certificate.
        File other = new File(dir, "other0.p12");
        ca().issueKeyFile("CN=ПЕТРОВ ПЁТР, C=KZ", "other#pass1", "SHA256withRSA", other);
        for (int i = 1; i < 10000 && !dir.listFiles()[0].equals(other); i++) {
            File next = new File(dir, "other" + i + ".p12");
            other.renameTo(next);
            other = next;
        }
        assertEquals(other, dir.listFiles()[0]);
        path = KeyStoreUtil.setX509Certificate(Storage.PKCS12, dir.getPath(), PWD.toCharArray(), mine, KALKAN);
        assertEquals(mine, KeyStoreUtil.getKeyStoreEntries(Storage.PKCS12, path, null, PWD.toCharArray(), KALKAN).values().iterator().next().getCertificate());
        // a certificate whose key is in no file, an unknown algorithm
        X509Certificate stranger = ca().issue(ca().cert.getPublicKey(), "CN=X", "SHA256withRSA", false);
        // A certificate for the CA's own public key has no key in the folder, so the search ends
        // in KEYSTORE_FILE_NOT_FOUND.
        assertEquals(ProviderUtilExceptionCode.KEYSTORE_FILE_NOT_FOUND,
                code(() -> KeyStoreUtil.setX509Certificate(Storage.PKCS12, dir.getPath(), PWD.toCharArray(), stranger, KALKAN)));
        // An OID for no known algorithm fails already at key generation.
        assertThrows(Exception.class, () -> csr(Storage.PKCS12, dir.getPath(), null, PWD, "1.2.3.4", "CN=X"));
    }

    @Test
    void keyStoresOfFilesAreReadInEveryForm() throws Exception {
        // The issued PKCS#12 key and chain are copied into a JKS store under the same alias and
        // password.
        String p12 = p12("read.p12", "CN=ИВАНОВ ИВАН, C=KZ");
        KeyStore ks = KeyStoreUtil.getKeyStore(Storage.PKCS12, p12, PWD.toCharArray(), KALKAN);
        File jks = new File(DIR, "read.jks");
        KeyStore sun = KeyStore.getInstance("JKS");
        // Loading with nulls creates an empty store ready for entries.
        sun.load(null, null);
        sun.setKeyEntry("key", ks.getKey("key", PWD.toCharArray()), PWD.toCharArray(), ks.getCertificateChain("key"));
        try (FileOutputStream out = new FileOutputStream(jks)) {
            sun.store(out, PWD.toCharArray());
        }
        // The JKS overload without a certificate type lists the RSA key under key.
        assertEquals("RSA", KeyStoreUtil.getKeyStoreEntries(Storage.JKS, jks.getPath(), PWD.toCharArray(), KALKAN).get("key").getAlgorithm());
        assertEquals(Collections.singleton("key"), KeyStoreUtil.getKeyStoreEntries(ks, PWD.toCharArray()).keySet());
        // Filtering by AUTHENTICATION leaves nothing, since this key was not issued for
        // authentication.
        assertTrue(KeyStoreUtil.getKeyStoreEntries(ks, PWD.toCharArray(), KNCACertificateType.AUTHENTICATION).isEmpty());
        assertThrows(Exception.class, () -> KeyStoreUtil.getKeyStore(Storage.PKCS12, p12, "wrong1".toCharArray(), KALKAN));

        // getSigningEntity keeps the one certificate stored in the file; the chained form appends
        // the given CA certificates after it.
        assertEquals(1, KeyStoreUtil.getSigningEntity(ks, "key", PWD.toCharArray()).getCertificateChain().size());
        assertEquals(Arrays.asList(ks.getCertificate("key"), ca().cert),
                KeyStoreUtil.getSigningEntityChained(ks, "key", PWD.toCharArray(), Arrays.asList(ca().cert)).getCertificateChain());
        // Two CA certificates come bundled with KeyStoreUtil.
        assertEquals(2, KeyStoreUtil.getDefaultCACerts().size());
        // the test CA is not among the bundled roots
        assertEquals(ProviderUtilExceptionCode.CERTIFICATE_CHAIN_NOT_FOUND,
                code(() -> KeyStoreUtil.getSigningEntityDefaultChained(ks, "key", PWD.toCharArray())));
        // Deleting an entry is refused for PKCS12 files.
        assertEquals(ProviderUtilExceptionCode.UNKNOWN_STORAGE_FOR_THE_CURRENT_OPERATION,
                code(() -> KeyStoreUtil.deleteEntry(Storage.PKCS12, p12, PWD.toCharArray(), "key", KALKAN)));
    }

    @Test
    void passwordsChangeByTheirPatterns() throws Exception {
        String p12 = p12("pwd.p12", "CN=ИВАНОВ ИВАН, C=KZ");
        // Each of these is refused by pattern: empty, letters only, digits only, five characters,
        // and non-Latin letters.
        for (String bad : new String[] { "", "abcdef", "123456", "abc12", "пароль12" }) {
            assertEquals(ProviderUtilExceptionCode.WRONG_PASSWORD_PATTERN,
                    code(() -> KeyStoreUtil.changePassword(Storage.PKCS12, p12, PWD.toCharArray(), bad.toCharArray(), KALKAN)), bad);
        }
        // With Storage.JKS on the same file, even abcdef12345 is refused by pattern.
        assertEquals(ProviderUtilExceptionCode.WRONG_PASSWORD_PATTERN,
                code(() -> KeyStoreUtil.changePassword(Storage.JKS, p12, PWD.toCharArray(), "abcdef12345".toCharArray(), KALKAN)));
        // ETOKEN_72K storage is not supported for a password change.
        assertEquals(ProviderUtilExceptionCode.UNKNOWN_STORAGE_FOR_THE_CURRENT_OPERATION,
                code(() -> KeyStoreUtil.changePassword(Storage.ETOKEN_72K, "r", PWD.toCharArray(), "abc123".toCharArray(), KALKAN)));
        // After the change, only new#pass1 opens the file and its key.
        KeyStoreUtil.changePassword(Storage.PKCS12, p12, PWD.toCharArray(), "new#pass1".toCharArray(), KALKAN);
        assertNotNull(KeyStoreUtil.getSigningEntity(KeyStoreUtil.getKeyStore(Storage.PKCS12, p12, "new#pass1".toCharArray(), KALKAN),
                "key", "new#pass1".toCharArray()).getKey());
        assertThrows(Exception.class, () -> KeyStoreUtil.getKeyStore(Storage.PKCS12, p12, PWD.toCharArray(), KALKAN));
    }

    @Test
    void readersListTheirTokens() throws Exception {
        // The type property decides the storage under which a reader is listed; a reader with no
        // properties is listed under none of them.
        token("AKEY reader", "type=AKAKEYStore\npassword=123456\nserial=AK1\n");
        token("Kaztoken reader", "type=AKKaztokenStore\npassword=123456\nserial=KT1\n");
        token("Empty reader", null);
        token("ID card reader", "type=AKKZIDCardStore\npassword=1234\nserial=ID1\nowner.IIN=123456789012\n");
        List<String> slots = KeyStoreUtil.loadSlotList(Storage.AKEY);
        assertTrue(slots.contains("AKEY reader") && !slots.contains("Kaztoken reader") && !slots.contains("Empty reader"), slots.toString());
        slots = KeyStoreUtil.loadSlotList(Storage.KAZTOKEN);
        assertTrue(slots.contains("Kaztoken reader") && !slots.contains("AKEY reader"), slots.toString());
        slots = KeyStoreUtil.loadSlotList(Storage.KZIDCARD);
        assertTrue(slots.contains("ID card reader") && !slots.contains("Kaztoken reader"), slots.toString());
        // A file storage has no slot list.
        assertEquals(ProviderUtilExceptionCode.UNKNOWN_STORAGE_FOR_THE_CURRENT_OPERATION, code(() -> KeyStoreUtil.loadSlotList(Storage.PKCS12)));
        // The IIN comes from the reader's owner.IIN property; a KAZTOKEN reader cannot give
        // public-part info.
        assertEquals("123456789012", KeyStoreUtil.getPublicPartInfo(Storage.KZIDCARD, "ID card reader", PublicPartInfo.IIN));
        assertEquals(ProviderUtilExceptionCode.UNKNOWN_STORAGE_FOR_THE_CURRENT_OPERATION,
                code(() -> KeyStoreUtil.getPublicPartInfo(Storage.KAZTOKEN, "Kaztoken reader", PublicPartInfo.IIN)));
    }

    @Test
    void tokenKeysAreMadeCertifiedRepinnedAndDeleted() throws Exception {
        // A reader folder cleared of earlier contents, with PIN 123456.
        String reader = token("Kaztoken 1", "type=AKKaztokenStore\npassword=123456\nserial=KT2\n");
        X509Certificate cert = issue(csr(Storage.KAZTOKEN, reader, null, "123456", RSA256, "CN=ИВАНОВ ИВАН, C=KZ"));
        // For a token, setX509Certificate returns the reader name rather than a file path.
        assertEquals(reader, KeyStoreUtil.setX509Certificate(Storage.KAZTOKEN, reader, "123456".toCharArray(), cert, KALKAN));
        Map<String, KeyStoreEntry> entries = KeyStoreUtil.getKeyStoreEntries(Storage.KAZTOKEN, reader, KNCACertificateType.SIGN, "123456".toCharArray(), KALKAN);
        String alias = entries.keySet().iterator().next();
        // With no alias given, the key gets a generated alias 24 characters long.
        assertEquals(24, alias.length());
        assertEquals(cert, entries.get(alias).getCertificate());

        // After the PIN change the old PIN no longer opens the token, and the entry is deleted
        // using the new one.
        KeyStoreUtil.changePassword(Storage.KAZTOKEN, reader, "123456".toCharArray(), "654321".toCharArray(), KALKAN);
        assertThrows(Exception.class, () -> KeyStoreUtil.getKeyStore(Storage.KAZTOKEN, reader, "123456".toCharArray(), KALKAN));
        KeyStoreUtil.deleteEntry(Storage.KAZTOKEN, reader, "654321".toCharArray(), alias, KALKAN);
        // Listed with a null type, the token is now empty.
        assertTrue(KeyStoreUtil.getKeyStoreEntries(Storage.KAZTOKEN, reader, null, "654321".toCharArray(), KALKAN).isEmpty());
    }

    @Test
    void idCardKeysAreMadeOnlyForItsOwner() throws Exception {
        // The card's properties name its owner, and a request must match that owner.
        String reader = token("ID card 1", "type=AKKZIDCardStore\npassword=1234\nserial=ID2\nowner.IIN=123456789012\n"
                + "owner.LASTNAME=Иванов\nowner.FIRSTNAME=Иван\nowner.MIDDLENAME=Иванович\n");
        // The matching subject has CN of last and first name, SURNAME, SERIALNUMBER as IIN plus
        // the number, G with the middle name, and C.
        String owner = "CN=ИВАНОВ ИВАН, SURNAME=ИВАНОВ, SERIALNUMBER=IIN123456789012, G=ИВАНОВИЧ, C=KZ";
        // An empty alias is refused on an ID card.
        assertEquals(ProviderUtilExceptionCode.KZIDCARD_EMPTY_ALIAS, code(() -> csr(Storage.KZIDCARD, reader, "", "1234", RSA256, owner)));
        // Changing the IIN, the first name or the middle name, or giving another surname, yields
        // INCORRECT_SUBJECTDN_VALUE.
        for (String other : new String[] { owner.replace("9012", "9013"), owner.replace("ИВАН,", "ПЁТР,"), owner.replace("G=ИВАНОВИЧ", "G=ПЕТРОВИЧ"),
                "CN=ПЕТРОВ ИВАН, SURNAME=ПЕТРОВ, SERIALNUMBER=IIN123456789012" }) {
            assertEquals(ProviderUtilExceptionCode.INCORRECT_SUBJECTDN_VALUE, code(() -> csr(Storage.KZIDCARD, reader, "sign", "1234", RSA256, other)), other);
        }
        // The owner's subject passes; the given alias sign is extended to 28 characters.
        csr(Storage.KZIDCARD, reader, "sign", "1234", RSA256, owner);
        String alias = KeyStoreUtil.getKeyStoreEntries(Storage.KZIDCARD, reader, null, "1234".toCharArray(), KALKAN).keySet().iterator().next();
        assertTrue(alias.startsWith("sign") && alias.length() == 28, alias);
    }
}
