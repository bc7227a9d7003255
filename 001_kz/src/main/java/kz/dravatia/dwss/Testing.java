/*
 * Manual check that loads an X509 certificate from a PKCS12 file through the applet helper and
 * prints one object identifier from a chosen certificate extension.
 */
package kz.dravatia.dwss;

import java.io.IOException;
import java.security.cert.X509Certificate;

import knca_applet_esedo.Knca_applet_esedo;

import kz.gov.pki.kalkan.asn1.ASN1Object;
import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;
import kz.gov.pki.kalkan.asn1.DEROctetString;
import kz.gov.pki.kalkan.asn1.DERSequence;
import kz.gov.pki.kalkan.util.encoders.Base64;
import kz.gov.pki.knca.applet.MainApplet;

public class Testing {
    
    /**
     * With no String[] parameter this is not a JVM entry point and runs only when called directly.
     */
    public static void main()
    
    {
        new MainApplet();
        
        Knca_applet_esedo KNCA = new Knca_applet_esedo();
        //в метод KNCA.getX509Certificate передается:
        //тип хранилища --> PKCS12
        //путь к файлу сертификата
        //Алиас (идентификатор сертификата) ключ в хранилище ключей. Для формата PKCS12 указывается КНЦА индекс
        //пароль от ключа.
        X509Certificate cert = KNCA.getX509Certificate("PKCS12", "D:\\ЭЦП\\GOSTKNCA_6b5596ee77936c9b96ce04fb3a5121c626ba6705.p12","6b5596ee77936c9b96ce04fb3a5121c626ba6705","KEY_PASSWORD");
        System.out.println("===============");
        checkExtendedKeyUsage(cert,"2.5.29.37");
    }
    private static void getExtensionValue2(X509Certificate cert,String oid)
    throws IOException
    {
        byte[] bytes = cert.getExtensionValue(oid);
        // An absent extension prints nothing; otherwise the raw, still-wrapped bytes are printed
        // as Base64.
        if (bytes == null) {
            return ;
        }
        System.out.println(new String(Base64.encode(bytes)));
    }
    
    private static void checkExtendedKeyUsage(X509Certificate verifyCertificate, String oid){
        try {
            // The extension value comes wrapped in an OCTET STRING; its octets are parsed as a
            // SEQUENCE and the identifier at index 2, the third entry, is printed.
            DEROctetString dEROctetString = (DEROctetString)ASN1Object.fromByteArray(verifyCertificate.getExtensionValue(oid));
            DERSequence sequence = (DERSequence)DERSequence.fromByteArray(dEROctetString.getOctets());				
            DERObjectIdentifier deroi = (DERObjectIdentifier)sequence.getObjectAt(2);
            System.out.println(deroi.getId());				
        } catch (Exception e) {
            // An absent extension, a sequence shorter than three entries or an entry of another
            // type all throw and are printed here.
            e.printStackTrace();
        }
    }
}
