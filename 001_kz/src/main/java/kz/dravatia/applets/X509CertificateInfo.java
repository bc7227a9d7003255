/*
 * Turns an X.509 certificate into strings for the applet: issuer, subject, validity dates, serial
 * number, one OID taken from the extended key usage extension, and two derived classifications.
 * getInfo dispatches on a parameter name to the single-value getters, or joins all of them. The
 * certificate type comes from the subject DN. The institution type maps the extracted OID to a
 * fixed label.
 */
package kz.dravatia.applets;

import java.io.IOException;
import java.security.cert.X509Certificate;

import kz.gov.pki.kalkan.asn1.ASN1Object;
import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;
import kz.gov.pki.kalkan.asn1.DEROctetString;
import kz.gov.pki.kalkan.asn1.DERSequence;

import org.apache.log4j.Logger;

public class X509CertificateInfo {

    /**
     * "all" returns key-:-value pairs, each followed by -;-, for example
     * "issuer-:-CN=A-;-subject-:-CN=B-;-...". The order is fixed and there is a trailing -;-. A
     * name that is not recognised returns "false", and a null sParam throws NullPointerException.
     */
    public static String getInfo(X509Certificate oCert, String sParam)
            throws Throwable {
        String sReturn = "";

        if (sParam.equals("all")) {
            sReturn += "issuer-:-" + getIssuerDN(oCert) + "-;-";
            sReturn += "subject-:-" + getSubjectDN(oCert) + "-;-";
            sReturn += "not_after-:-" + getNotAfter(oCert) + "-;-";
            sReturn += "not_before-:-" + getNotBefore(oCert) + "-;-";
            sReturn += "oid-:-" + checkExtendedKeyUsage(oCert, "2.5.29.37")
                    + "-;-";
            sReturn += "serial_number-:-" + getSerialNumber(oCert) + "-;-";
            sReturn += "certificate_type-:-" + getCertificateType(oCert) + "-;-";
            sReturn += "institution_type-:-" + getInstitutionType(oCert) + "-;-";
        } else {
            if (sParam.equals("issuer")) {
                sReturn = getIssuerDN(oCert);
            } else {
                if (sParam.equals("subject")) {
                    sReturn = getSubjectDN(oCert);
                } else {
                    if (sParam.equals("not_after")) {
                        sReturn = getNotAfter(oCert);
                    } else if (sParam.equals("not_before")) {
                        sReturn = getNotBefore(oCert);
                    } else if (sParam.equals("serial_number")) {
                        sReturn = getSerialNumber(oCert);
                    } else if (sParam.equals("oid")) {
                        sReturn = checkExtendedKeyUsage(oCert, "2.5.29.37");
                    } else if (sParam.equals("certificate_type")) {
                        sReturn = getCertificateType(oCert);
                    } else if (sParam.equals("institution_type") || sParam.equals("institution_type_string")) {
                        sReturn = getInstitutionType(oCert);
                    } else {
                        return "false";
                    }
                }
            }
        }

        return sReturn;
    }

    public static String getIssuerDN(X509Certificate oCert) {
        return oCert.getIssuerDN().getName();
    }

    public static String getSubjectDN(X509Certificate oCert) {
        return oCert.getSubjectDN().getName();
    }

    public static String getNotAfter(X509Certificate oCert) {
        return oCert.getNotAfter().toString();
    }

    public static String getNotBefore(X509Certificate oCert) {
        return oCert.getNotBefore().toString();
    }

    public static String getSerialNumber(X509Certificate oCert) {
        return oCert.getSerialNumber().toString();
    }

    /**
     * getExtensionValue returns the extension wrapped in a DER octet string. Its octets are parsed
     * as a sequence, and the OID at index 2 (the third entry) is returned in dotted form. A
     * missing extension, a sequence with fewer than three entries or any cast failure is caught,
     * and "" is returned.
     */
    public static String checkExtendedKeyUsage(
            final X509Certificate verifyCertificate, final String oid)
            throws IOException {
        try {
            DEROctetString dEROctetString = (DEROctetString) ASN1Object
                    .fromByteArray(verifyCertificate.getExtensionValue(oid));
            DERSequence sequence = (DERSequence) DERSequence
                    .fromByteArray(dEROctetString.getOctets());
            DERObjectIdentifier deroi = (DERObjectIdentifier) sequence
                    .getObjectAt(2);
            return deroi.getId();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getCertificateType(final X509Certificate oCert) {
        // Any "OU=" in the subject DN classifies the certificate, so "CN=A, OU=B" gives
        // institution and "CN=A" gives individual.
        return getSubjectDN(oCert).contains("OU=") ? "institution"
                : "individual";
    }

    /**
     * Only the five listed OIDs produce a label. Because checkExtendedKeyUsage returns "" on
     * failure, a certificate without the extension falls into the default case and gets "".
     */
    public static String getInstitutionType(final X509Certificate oCert) {
        try {
            switch (checkExtendedKeyUsage(oCert, "2.5.29.37")) {
                case "1.2.398.3.3.4.1.2.1":
                    return "Первый руководитель юридического лица, имеющий право подписи";
                case "1.2.398.3.3.4.1.2.2":
                    return "Лицо, наделенное правом подписи";
                case "1.2.398.3.3.4.1.2.3":
                    return "Лицо, наделенное правом подписи финансовых документов";
                case "1.2.398.3.3.4.1.2.4":
                    return "Сотрудник отдела кадров, наделенный правом подтверждать заявки на выпуск регистрационных свидетельств поданные от сотрудников юридического лица";
                case "1.2.398.3.3.4.1.2.5":
                    return "Сотрудник организации";
                default:
                    return "";
            }
        } catch (IOException ex) {
            Logger.getLogger(X509CertificateInfo.class.getName()).error(
                    ex.getMessage(), ex);
        }

        return "";
    }
}
