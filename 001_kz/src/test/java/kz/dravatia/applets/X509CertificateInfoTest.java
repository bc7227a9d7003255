/*
 * Builds short-lived certificates signed by the fixture CA and checks how
 * X509CertificateInfo.getInfo renders them, both as the whole "all" string and as single named
 * fields. The extended key usage list decides the certificate_type and institution fields. For
 * that reason one helper makes one certificate with the extra OID and one without.
 */
package kz.dravatia.applets;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.jupiter.api.Test;

import talralix.Fixtures;

class X509CertificateInfoTest {

    /**
     * Serial 4660 and validity from the epoch to 86400000 ms (one day later) are fixed, so
     * rendered values can be compared literally; the public key is the CA's own, since only the
     * names and extensions matter.
     */
    private static X509Certificate cert(String subject, String... eku) throws Exception {
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        gen.setSerialNumber(BigInteger.valueOf(4660));
        gen.setIssuerDN(Fixtures.ca().cert.getSubjectX500Principal());
        gen.setSubjectDN(new X500Principal(subject));
        gen.setNotBefore(new Date(0));
        gen.setNotAfter(new Date(86400000L));
        gen.setPublicKey(Fixtures.ca().cert.getPublicKey());
        gen.setSignatureAlgorithm("SHA256withRSA");
        DERObjectIdentifier[] ids = new DERObjectIdentifier[eku.length];
        for (int i = 0; i < eku.length; i++) {
            ids[i] = new DERObjectIdentifier(eku[i]);
        }
        // Always adds the extended key usage extension, non-critical, holding the given OIDs in
        // their order.
        gen.addExtension(X509Extensions.ExtendedKeyUsage, false, new DERSequence(ids));
        return gen.generate(Fixtures.ca().key, "BC");
    }

    @Test
    void fieldsOfACertificate() throws Throwable {
        X509Certificate head = cert("CN=ИВАНОВ ИВАН, OU=BIN123, O=ТОО", "1.3.6.1.5.5.7.3.2", "1.3.6.1.5.5.7.3.4", "1.2.398.3.3.4.1.2.1");
        String all = X509CertificateInfo.getInfo(head, "all");
        assertTrue(all.startsWith("issuer-:-" + head.getIssuerDN().getName() + "-;-subject-:-" + head.getSubjectDN().getName() + "-;-"), all);
        // With the third OID present, the oid field reports it and certificate_type is
        // institution.
        assertTrue(all.contains("-;-oid-:-1.2.398.3.3.4.1.2.1-;-serial_number-:-4660-;-certificate_type-:-institution-;-"), all);
        assertTrue(all.endsWith("institution_type-:-Первый руководитель юридического лица, имеющий право подписи-;-"), all);
        assertEquals("4660", X509CertificateInfo.getInfo(head, "serial_number"));
        // not_after is compared with Date.toString of the same instant, so both sides use the same
        // default time zone.
        assertEquals(new Date(86400000L).toString(), X509CertificateInfo.getInfo(head, "not_after"));
        assertEquals("Первый руководитель юридического лица, имеющий право подписи", X509CertificateInfo.getInfo(head, "institution_type_string"));

        X509Certificate person = cert("CN=ИВАНОВ ИВАН", "1.3.6.1.5.5.7.3.2", "1.3.6.1.5.5.7.3.4");
        // Without that OID the type is individual, and the oid and institution fields are empty.
        assertEquals("individual", X509CertificateInfo.getInfo(person, "certificate_type"));
        assertEquals("", X509CertificateInfo.getInfo(person, "oid"));
        assertEquals("", X509CertificateInfo.getInfo(person, "institution_type_string"));
    }
}
