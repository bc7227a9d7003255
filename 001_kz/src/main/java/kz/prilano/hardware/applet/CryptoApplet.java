/*
 * Exposes a browser-facing API over hardware crypto devices and certificates, using plain strings
 * and numbers that a page script can pass in. Each public method clears lastError, turns the
 * literal text "null" in its string arguments into a Java null, and runs the device or file work
 * inside AccessController.doPrivileged. On failure it stores a message in lastError and returns
 * null or false. The device methods build a reader/algorithm map, ask CryptoObject for a device,
 * and usually find a key pair by its private key name. Tabular results are flat strings whose
 * columns are joined by COLUMN_SEPARATOR and whose rows are joined by ROW_SEPARATOR.
 */
package kz.prilano.hardware.applet;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TreeMap;

import javax.swing.JApplet;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import kz.prilano.hardware.asn1.ASN1InputStream;
import kz.prilano.hardware.asn1.ASN1Sequence;
import kz.prilano.hardware.asn1.ASN1Set;
import kz.prilano.hardware.asn1.DEREncodable;
import kz.prilano.hardware.asn1.DERInteger;
import kz.prilano.hardware.asn1.DERObject;
import kz.prilano.hardware.asn1.DERObjectIdentifier;
import kz.prilano.hardware.asn1.DEROctetString;
import kz.prilano.hardware.asn1.DERSequence;
import kz.prilano.hardware.asn1.DERTaggedObject;
import kz.prilano.hardware.asn1.cms.MSTemplate;
import kz.prilano.hardware.asn1.cryptopro.GammaObjectIndentifiers;
import kz.prilano.hardware.asn1.cryptopro.KZObjectIndentifiers;
import kz.prilano.hardware.asn1.pkcs.PKCSObjectIdentifiers;
import kz.prilano.hardware.asn1.x509.SubjectPublicKeyInfo;
import kz.prilano.hardware.asn1.x509.X509CertificateStructure;
import kz.prilano.hardware.asn1.x509.X509Extensions;
import kz.prilano.hardware.asn1.x509.X509Name;
import kz.prilano.hardware.cms.CMSProcessable;
import kz.prilano.hardware.cms.CMSProcessableByteArray;
import kz.prilano.hardware.cms.CMSProcessableFile;
import kz.prilano.hardware.cms.CMSSignedData;
import kz.prilano.hardware.cms.CMSSignedDataGenerator;
import kz.prilano.hardware.cms.Pkcs7Data;
import kz.prilano.hardware.cms.SignerInformation;
import kz.prilano.hardware.cms.SignerInformationStore;
import kz.prilano.hardware.core.archive.GzipArchiver;
import kz.prilano.hardware.core.file.FileHelper;
import kz.prilano.hardware.crypto.DeviceList;
import kz.prilano.hardware.crypto.RuntimeCryptoException;
import kz.prilano.hardware.crypto.params.DeviceParameter;
import kz.prilano.hardware.crypto.software.ocsp.OCSPUtilities;
import kz.prilano.hardware.jce.CryptoObject;
import kz.prilano.hardware.jce.JCEKeyPair;
import kz.prilano.hardware.jce.JCESignature;
import kz.prilano.hardware.jce.Pkcs10RequestCreator;
import kz.prilano.hardware.jce.exception.JCEHardwareException;
import kz.prilano.hardware.util.CertificateFieldsResolver;
import kz.prilano.hardware.util.DateUtils;
import kz.prilano.hardware.util.UtilCM;
import kz.prilano.hardware.util.encoders.Base64;
import kz.prilano.hardware.vista.VistaMessage;

/**
 * Holds no per-device state between calls: every device method builds a fresh CryptoObject from
 * the reader and algorithm, so the only mutable state shared across calls is lastError. That field
 * is overwritten by whichever call runs next. A caller that gets null or false must read
 * getLastError before making another call.
 */
public class CryptoApplet extends JApplet {

    /*
     * Разделитель столбцов
     */
    public static String COLUMN_SEPARATOR = "|col|";

    /*
     * Разделитель столбцов (для метода split)
     */
    public static String IN_COLUMN_SEPARATOR = "\\|col\\|";

    /*
     * Разделитель строк
     */
    public static String ROW_SEPARATOR = "|row|";

    /*
     * Разделитель строк (для метода split)
     */
    public static String IN_ROW_SEPARATOR = "\\|row\\|";

    // Сообщение об ошибке
    protected String lastError = "";
    // Аналог null для аплета (параметров не может быть '=null')
    protected static final String NULL_AS_STRING = "null";
    // Тип данных - Путь к файлу
    public static final int FILE_PATH = 0;
    // Тип данных - Строка
    public static final int STRING = 1;

    // Форматы объекта DateFormat для отображения даты и времени
    protected DateFormat sdfShort = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Both formats use the JVM default zone until init switches them to UTC. The full pattern's
     * zzz then prints the zone name built there.
     */
    protected DateFormat sdfFull = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");

    /**
     * Shared helper for file existence checks, loads, saves, size queries and chooser dialogs.
     * createVistaMessage and case 2 of parseVistaMessage create their own local FileHelper, which
     * hides this field inside those blocks.
     */
    protected FileHelper fileHelper = new FileHelper();

    /**
     * Инициализация аплета: вывод сведений о версии и установка часового пояса UTC для форматов дат
     */
    @Override
    public void init() {
        // JApplet setup runs first, then the manifest details are logged for diagnostics.
        super.init();
        System.out.println("CryptoApplet loading...");
        // getPackage can return null when no package information is available. The resulting
        // exception is caught as a Throwable, so a missing manifest only changes the log lines and
        // never stops loading.
        try {
            System.out.println("CryptoApplet. Implementation-Title: "
                    + CryptoApplet.class.getPackage().getImplementationTitle());
            System.out.println("CryptoApplet. Implementation-Version: "
                    + CryptoApplet.class.getPackage().getImplementationVersion());
            System.out.println("CryptoApplet. Implementation-Vendor: "
                    + CryptoApplet.class.getPackage().getImplementationVendor());
        } catch (Throwable ex) {
            System.out.println("CryptoApplet. Implementation-Title: unknown");
            System.out.println("CryptoApplet. Implementation-Version: unknown");
            System.out.println("CryptoApplet. Implementation-Vendor: unknown");
        }
        // The offset 0 with ID "Z" makes both formatters render UTC regardless of the client
        // machine's zone.
        sdfShort.setTimeZone(new SimpleTimeZone(0, "Z"));
        sdfFull.setTimeZone(new SimpleTimeZone(0, "Z"));
        System.out.println("CryptoApplet loaded");
    }

    @Override
    public void destroy() {
        // Releases nothing itself. Device handles are created per call, so there is no
        // applet-level resource to close here.
        System.out.println("CryptoApplet unloading...");
        System.out.println("CryptoApplet unloaded");
        super.destroy();
    }

    /**
     * Возвращает последнюю ошибку
     * @return last error
     */
    public String getLastError() {
        // Returns an empty string after any successful call, since each public method resets the
        // field at its start. After a failure it holds the "Cannot ..." text built in that
        // method's catch block.
        return lastError;
    }

    /**
     * Получение списка считывателей
     * @return
     */
    public String getReaders() {
        // Returns only reader names, one per device entry, with no algorithm information. Use
        // getDevices when the gost/rsa split matters.
        try {
            // Clears the error before work starts, so a stale message from an earlier call cannot
            // be mistaken for this call's failure.
            lastError = "";
            // doPrivileged makes the permission check stop at this class's protection domain.
            // Less-privileged callers further up the stack, such as page script, therefore do not
            // block device access.
            List<DeviceParameter> deviceList = AccessController.doPrivileged(
                    new PrivilegedAction<List<DeviceParameter>>() {
                        public List<DeviceParameter> run() {
                            try {
                                return DeviceList.listOfDevices("");
                            } catch (Exception ex) {
                                // PrivilegedAction.run cannot throw checked exceptions, so any
                                // failure is wrapped in the unchecked JCEHardwareException. It
                                // reaches the outer catch, which turns it into lastError.
                                throw new JCEHardwareException(ex);
                            }
                        }
                    });
            StringBuilder stringBuilder = new StringBuilder();
            // Names are appended as listed, without removing duplicates. Two entries for the same
            // reader produce that name twice.
            for (DeviceParameter deviceParameter : deviceList) {
                stringBuilder.append(deviceParameter.getReaderName()).append(COLUMN_SEPARATOR);
            }
            // Example: readers A and B build "A|col|B|col|", and cutting the last five characters
            // leaves "A|col|B". With no devices the builder stays empty and the result is "".
            if (stringBuilder.length() > 0) {
                stringBuilder.delete(stringBuilder.length() - COLUMN_SEPARATOR.length(), stringBuilder.length());
            }

            return stringBuilder.toString();
        } catch (Throwable ex) {
            lastError = "Cannot obtain readers. Exception message: " + ex.getMessage() + ".";
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Получение списка устройств
     * @return
     */
    public String getDevices() {
        // Each row has three columns: reader name, device name, and the literal "gost" or "rsa".
        // The algorithm column is the value to pass as the algorithm argument of the other
        // methods.
        try {
            lastError = "";
            List<DeviceParameter> deviceList = AccessController.doPrivileged(
                    new PrivilegedAction<List<DeviceParameter>>() {
                        public List<DeviceParameter> run() {
                            try {
                                return DeviceList.listOfDevices("");
                            } catch (Exception ex) {
                                throw new JCEHardwareException(ex);
                            }
                        }
                    });
            StringBuilder stringBuilder = new StringBuilder();
            for (DeviceParameter deviceParameter : deviceList) {
                // The two checks are independent, so a device that reports both gost and rsa
                // yields two rows with the same reader name. A device reporting neither is
                // skipped.
                if (deviceParameter.isGost()) {
                    System.out.println("gost: " + deviceParameter.getReaderName() + " - " + deviceParameter.getGostDeviceName());
                    stringBuilder.append(deviceParameter.getReaderName()).append(COLUMN_SEPARATOR);
                    stringBuilder.append(deviceParameter.getGostDeviceName()).append(COLUMN_SEPARATOR);
                    stringBuilder.append("gost").append(ROW_SEPARATOR);
                }
                if (deviceParameter.isRsa()) {
                    System.out.println("rsa: " + deviceParameter.getReaderName() + " - " + deviceParameter.getRsaDeviceName());
                    stringBuilder.append(deviceParameter.getReaderName()).append(COLUMN_SEPARATOR);
                    stringBuilder.append(deviceParameter.getRsaDeviceName()).append(COLUMN_SEPARATOR);
                    stringBuilder.append("rsa").append(ROW_SEPARATOR);
                }
            }

            // Example: one gost row gives "R|col|G|col|gost|row|", and trimming ROW_SEPARATOR
            // leaves "R|col|G|col|gost". An empty device list returns "".
            if (stringBuilder.length() > 0) {
                stringBuilder.delete(stringBuilder.length() - ROW_SEPARATOR.length(), stringBuilder.length());
            }

            return stringBuilder.toString();
        } catch (Throwable ex) {
            lastError = "Cannot obtain devices. Exception message: " + ex.getMessage() + ".";
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Создает имя объекта
     * @return
     */
    public String generateObjectName() {
        try {
            lastError = "";

            // The name is the current epoch time in milliseconds, for example "1700000000000". Two
            // calls within the same millisecond return the same value, so uniqueness on the device
            // is not guaranteed.
            return String.valueOf(System.currentTimeMillis());
        } catch (Throwable ex) {
            lastError = "Cannot generate object name. Exception message: " + ex.getMessage() + ".";
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Создает имя объекта
     * @return
     */
    public String generateObjectName(String dateFormat) {
        try {
            lastError = "";
            // A "null" text or a real null leaves no pattern, and the SimpleDateFormat constructor
            // then throws. The catch below reports it, and the method returns null.
            dateFormat = dateFormat != null && dateFormat.equals(NULL_AS_STRING) ? null : dateFormat;

            DateFormat sdfLocal = new SimpleDateFormat(dateFormat);
            // Formats the current instant in UTC. With pattern yyyyMMddHHmmss, for instance, the
            // name is fourteen digits of UTC date and time.
            sdfLocal.setTimeZone(new SimpleTimeZone(0, "Z"));
            return sdfLocal.format(new Date());
        } catch (Throwable ex) {
            lastError = "Cannot generate object name. Exception message: " + ex.getMessage() + ".";
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Получение списка объектов
     * @param reader
     * @param pass
     * @return
     */
    public String getObjects(String reader, String pass) {
        // Keeps the older two-argument form working by fixing the algorithm to gost.
        return getObjects(reader, pass, "gost");
    }

    /**
     * Получение списка объектов
     * @param reader
     * @param pass
     * @param algorithm
     * @return
     */
    public String getObjects(String reader, String pass, String algorithm) {
        try {
            lastError = "";
            // Arguments arrive as strings from script, where a JavaScript null may become the text
            // "null". Each such value becomes a Java null before it goes into the device
            // parameters.
            final String readerLocal = (reader != null && reader.equals(NULL_AS_STRING)) ? null : reader;
            final String passLocal = (pass != null && pass.equals(NULL_AS_STRING)) ? null : pass;
            final String algorithmLocal = (algorithm != null && algorithm.equals(NULL_AS_STRING)) ? null : algorithm;
            // Only "gost" and "rsa" pass. Any other value, including a null algorithm, ends in the
            // catch block before a device is opened.
            if (!algorithmLocal.equals("gost") && !algorithmLocal.equals("rsa")) {
                throw new JCEHardwareException("Unknown algorithm: " + algorithm);
            }

            List<JCEKeyPair> keyPairs = AccessController.doPrivileged(
                    new PrivilegedAction<List<JCEKeyPair>>() {
                        public List<JCEKeyPair> run() {
                            try {
                                // Every device method passes exactly these two keys. A null reader
                                // is stored as a null value, and CryptoObject.getInstance decides
                                // what that selects.
                                Map<String, String> params = new TreeMap<String, String>();
                                params.put("reader", readerLocal);
                                params.put("algorithm", algorithmLocal);

                                CryptoObject cryptoObject = CryptoObject.getInstance(params);
                                // The password is handed to getKeyList. A null enumeration is
                                // treated as a device with no keys, giving an empty list and an
                                // empty result string rather than an error.
                                Enumeration<JCEKeyPair> keyPairs = cryptoObject.getKeyList(passLocal);
                                List<JCEKeyPair> resultList = new ArrayList<JCEKeyPair>();
                                if (keyPairs != null) {
                                    while (keyPairs.hasMoreElements()) {
                                        JCEKeyPair keyPair = keyPairs.nextElement();
                                        resultList.add(keyPair);
                                    }
                                }
                                return resultList;
                            } catch (Exception ex) {
                                throw new JCEHardwareException(ex);
                            }
                        }
                    });
            // Each row has five columns: key name, algorithm id, algorithm name, certificate in
            // Base64 (or empty), and public key in Base64.
            StringBuilder stringBuilder = new StringBuilder();
            for (JCEKeyPair keyPair : keyPairs) {
                stringBuilder.append(keyPair.getPrivateKey().getName()).append(COLUMN_SEPARATOR);
                stringBuilder.append(keyPair.getPrivateKey().getAlgId()).append(COLUMN_SEPARATOR);
                stringBuilder.append(keyPair.getPrivateKey().getAlgorithm()).append(COLUMN_SEPARATOR);

                String certificateBody = "";
                // If getCertificateBlob returns null for the stored blob, the blob is treated as
                // gzip data and unpacked. Otherwise the stored bytes are encoded unchanged, so
                // both forms come out as Base64 certificate bytes.
                if (keyPair.getCertBlob() != null) {
                    byte[] certBodyBytes = keyPair.getCertBlob();
                    byte[] cert = UtilCM.getCertificateBlob(certBodyBytes);
                    if (cert == null) {
                        GzipArchiver gzipArchiver = new GzipArchiver();
                        certBodyBytes = gzipArchiver.ungzip(certBodyBytes);
                    }

                    certificateBody = new String(Base64.encode(certBodyBytes));
                }
                stringBuilder.append(certificateBody).append(COLUMN_SEPARATOR);

                // The public key goes through reverseParts with offset 0, the same step
                // generateKeyPair uses. Keys listed here and keys returned at generation time
                // therefore have matching byte order.
                byte[] pKey = UtilCM.reverseParts(keyPair.getPublicKey().getpKey(), 0);
                String publicKey = new String(Base64.encode(pKey));
                stringBuilder.append(publicKey).append(ROW_SEPARATOR);
            }
            // Removes the separator after the last row. No keys gives "".
            if (stringBuilder.length() > 0) {
                stringBuilder.delete(stringBuilder.length() - ROW_SEPARATOR.length(), stringBuilder.length());
            }

            return stringBuilder.toString();
        } catch (Throwable ex) {
            // Any failure, including a wrong password reported by the device layer, discards the
            // partial rows and returns null.
            lastError = "Cannot obtain objects. Exception message: " + ex.getMessage() + ".";
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Получение информации из сертификата:
     *  субъект
     *  назначение
     *  дата создания
     *  дата окончания действия
     *  серийный номер
     *  хеш алгоритм и алгоритм подписи
     *  является сертификатом удостоверяющего центра (CA)
     *  публичный ключ
     *  идентификаторы политик сертификата
     *  издатель
     *  сигнатура сертификата
     *  алгоритм публичного ключа
     *  идентификатор ключа субъекта
     *  идентификатор ключа издателя
     * @param certificate
     * @return
     */
    public String getCertificateInfo(String certificate) {
        // Declared outside the try so the finally block can close whichever stream was opened
        // last, even when a cast or read in the middle throws.
        ASN1InputStream extensionStream = null;
        try {
            lastError = "";
            // Returns one line of fifteen COLUMN_SEPARATOR-joined fields in this order: subject,
            // key usage bits, extended key usages, not-before, not-after, serial in hex, signature
            // OID, CA flag, public key, policy OIDs, issuer, signature, key algorithm, subject key
            // identifier, authority key identifier. Optional extensions leave empty fields, so
            // positions stay fixed.
            certificate = (certificate != null && certificate.equals(NULL_AS_STRING)) ? null : certificate;

            // The Base64 text is decoded and checked by getCertificateBlob. Unlike the device blob
            // paths, a null here is not retried as gzip; the input is rejected as bad data.
            byte[] cert = UtilCM.getCertificateBlob(Base64.decode(certificate));
            if (cert == null) {
                throw new RuntimeCryptoException("Certificate bad data: " + certificate);
            }

            // The JCA parser supplies most fields. The project's ASN.1 classes are used only where
            // raw structure is needed: subject formatting, public key bytes and extension
            // contents.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate x509certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(cert));

            StringBuilder stringBuilder = new StringBuilder();

            // The subject string comes from X509Name.toString with the true flag and the default
            // symbol table. The issuer column later uses X500Principal instead, so the two names
            // may be formatted differently.
            extensionStream = new ASN1InputStream(cert);
            DERObject derObject = extensionStream.readObject();
            X509CertificateStructure x509CertificateStructure = X509CertificateStructure.getInstance(derObject);
            stringBuilder.append(x509CertificateStructure.getSubject().toString(true, X509Name.DefaultSymbols)).append(COLUMN_SEPARATOR);
            extensionStream.close();

            // Each key usage bit becomes one character. Example: digitalSignature and
            // nonRepudiation set, with the rest clear, give a string starting "11" followed by
            // zeros. Without the extension the field is empty.
            boolean[] keyUsageArray = x509certificate.getKeyUsage();
            if (keyUsageArray != null) {
                for (boolean keyUsageValue : keyUsageArray) {
                    if (keyUsageValue) {
                        stringBuilder.append("1");
                    } else {
                        stringBuilder.append("0");
                    }
                }
            }
            stringBuilder.append(COLUMN_SEPARATOR);

            // Extended key usage OIDs are joined by commas, so OIDs x and y become "x,y". The
            // comma is appended only between items, never after the last.
            List<String> extendedKeyUsageList = x509certificate.getExtendedKeyUsage();
            if (extendedKeyUsageList != null) {
                for (int j = 0; j < extendedKeyUsageList.size(); j++) {
                    String extendedKeyUsageValue = extendedKeyUsageList.get(j);
                    stringBuilder.append(extendedKeyUsageValue);
                    if (j < extendedKeyUsageList.size() - 1) {
                        stringBuilder.append(",");
                    }
                }
            }
            stringBuilder.append(COLUMN_SEPARATOR);

            // Both validity dates are reduced to day precision with the dd/MM/yyyy pattern. The
            // time of day is dropped.
            String notBefore = DateUtils.getInstance().dateToString(x509certificate.getNotBefore(), "dd/MM/yyyy");
            String notAfter = DateUtils.getInstance().dateToString(x509certificate.getNotAfter(), "dd/MM/yyyy");

            stringBuilder.append(notBefore).append(COLUMN_SEPARATOR);
            stringBuilder.append(notAfter).append(COLUMN_SEPARATOR);
            CertificateFieldsResolver certificateFieldsResolver = new CertificateFieldsResolver();
            // The resolver is asked for the serial in its hex form. The result is cast to String,
            // so that mode must yield a String.
            String serialNumber = (String) certificateFieldsResolver.getSerialNumber(x509certificate.getSerialNumber(), CertificateFieldsResolver.SERIAL_HEX);
            stringBuilder.append(serialNumber).append(COLUMN_SEPARATOR);
            stringBuilder.append(x509certificate.getSigAlgOID()).append(COLUMN_SEPARATOR);
            // X509Certificate.getBasicConstraints returns -1 unless the certificate is a CA with
            // basic constraints. The column is therefore "1" for CA certificates and "0"
            // otherwise.
            if (x509certificate.getBasicConstraints() != -1) {
                stringBuilder.append("1");
            } else {
                stringBuilder.append("0");
            }
            stringBuilder.append(COLUMN_SEPARATOR);

            // The encoded public key is re-read as SubjectPublicKeyInfo to get the algorithm OID
            // and raw key bits, which decide how the key column is built.
            SubjectPublicKeyInfo publicKeyInfo =
                    new SubjectPublicKeyInfo((ASN1Sequence) new ASN1InputStream(x509certificate.getPublicKey().getEncoded()).readObject());
            // An RSA key's bit string holds the RSAPublicKey sequence, whose first INTEGER is the
            // modulus. Only the modulus is output. BigInteger.toByteArray adds a leading zero when
            // the top bit is set, so a 2048-bit modulus yields 257 bytes.
            if (publicKeyInfo.getAlgorithmId().getObjectId().getId().equals(PKCSObjectIdentifiers.rsaEncryption.getId())) {
                // для RSA
                DERSequence publicKeySequence =
                        (DERSequence) new ASN1InputStream(publicKeyInfo.getPublicKeyData().getBytes()).readObject();
                DERInteger publicKeyInteger = (DERInteger) publicKeySequence.getObjectAt(0);
                stringBuilder.append(new String(Base64.encode(publicKeyInteger.getValue().toByteArray())));
            } else if (publicKeyInfo.getAlgorithmId().getObjectId().getId().equals(GammaObjectIndentifiers.gost34310_GammaTech_A.getId())
                    || publicKeyInfo.getAlgorithmId().getObjectId().getId().equals(GammaObjectIndentifiers.gost34310_GammaTech_A_EX.getId())
                    || publicKeyInfo.getAlgorithmId().getObjectId().getId().equals(KZObjectIndentifiers.GOST_34_310_KEY.getId())
                    ) {
                // для ГОСТ: берутся последние 64 байта данных ключа
                byte[] publicKeyData = publicKeyInfo.getPublicKeyData().getBytes();
                // Example: 66 bytes of key data give offset 66 - 64 = 2, so bytes 2 to 65 are
                // copied. Key data shorter than 64 bytes gives a negative offset.
                int publicKeyLength = 64;
                int publicKeyOffset = publicKeyData.length - publicKeyLength;
                byte[] pKey = UtilCM.copyByte(publicKeyData, publicKeyOffset, publicKeyLength);
                stringBuilder.append(new String(Base64.encode(pKey)));
            } else {
                // Any other key algorithm aborts the whole call, so no partial field line is
                // returned for such certificates.
                throw new RuntimeException("Unknown algorithm id in subject public key info: " + publicKeyInfo.getAlgorithmId().getObjectId().getId());
            }
            stringBuilder.append(COLUMN_SEPARATOR);

            // getExtensionValue returns the extension value still wrapped in a DER OCTET STRING.
            // One read unwraps that layer, and a second read parses the certificatePolicies
            // sequence inside it.
            byte[] extensionBytes = x509certificate.getExtensionValue(X509Extensions.CertificatePolicies.getId());
            if (extensionBytes != null) {
                extensionStream = new ASN1InputStream(extensionBytes);

                DEROctetString octetString = (DEROctetString) extensionStream.readObject();
                extensionStream.close();
                extensionStream = new ASN1InputStream(octetString.getOctets());
                DERSequence sequence = (DERSequence) extensionStream.readObject();
                extensionStream.close();
                // Each element is a PolicyInformation sequence whose first item is the policy OID.
                // Qualifiers after it are ignored.
                Enumeration policies = sequence.getObjects();

                String comma = ",";
                while (policies.hasMoreElements()) {
                    DERSequence nextElement = (DERSequence) policies.nextElement();
                    DERObjectIdentifier identifier = (DERObjectIdentifier) nextElement.getObjectAt(0);
                    stringBuilder.append(identifier.getId());
                    stringBuilder.append(comma);
                }
                // Drops the comma appended after the last policy OID, so two policies give
                // "p1,p2".
                if (stringBuilder.length() > 0) {
                    stringBuilder.delete(stringBuilder.length() - comma.length(), stringBuilder.length());
                }
            }
            stringBuilder.append(COLUMN_SEPARATOR);
            // Issuer text comes from X500Principal.toString, not from X509Name as the subject
            // does.
            stringBuilder.append(x509certificate.getIssuerX500Principal().toString()).append(COLUMN_SEPARATOR);

            // The certificate signature is output as Base64, followed by the JCA algorithm name of
            // the public key, such as "RSA".
            String signatureBase64 = new String(Base64.encode(x509certificate.getSignature()));
            stringBuilder.append(signatureBase64).append(COLUMN_SEPARATOR);
            stringBuilder.append(x509certificate.getPublicKey().getAlgorithm()).append(COLUMN_SEPARATOR);

            // Unwraps the extension OCTET STRING, then reads the inner OCTET STRING that carries
            // the key identifier and prints it as hex. Without the extension the field stays
            // empty.
            byte[] subjectKeyIdentifierBytes = x509certificate.getExtensionValue(X509Extensions.SubjectKeyIdentifier.getId());
            if (subjectKeyIdentifierBytes != null) {
                extensionStream = new ASN1InputStream(subjectKeyIdentifierBytes);

                DEROctetString octetString = (DEROctetString) extensionStream.readObject();
                extensionStream.close();
                extensionStream = new ASN1InputStream(octetString.getOctets());
                DEROctetString subjectKeyIdentifier = (DEROctetString) extensionStream.readObject();
                String subjectKeyIdentifierInHex = UtilCM.array2hex(subjectKeyIdentifier.getOctets());
                stringBuilder.append(subjectKeyIdentifierInHex);

                extensionStream.close();
            }
            stringBuilder.append(COLUMN_SEPARATOR);

            // AuthorityKeyIdentifier is a sequence of optional context-tagged fields. Only tag 0,
            // the keyIdentifier, is printed. Tagged issuer and serial fields are skipped, and the
            // loop stops at the first tag 0.
            byte[] authorityKeyIdentifierBytes = x509certificate.getExtensionValue(X509Extensions.AuthorityKeyIdentifier.getId());
            if (authorityKeyIdentifierBytes != null) {
                extensionStream = new ASN1InputStream(authorityKeyIdentifierBytes);
                DEROctetString octetString = (DEROctetString) extensionStream.readObject();
                extensionStream.close();

                extensionStream = new ASN1InputStream(octetString.getOctets());
                DERSequence sequence = (DERSequence) extensionStream.readObject();
                extensionStream.close();

                Enumeration objects = sequence.getObjects();
                while (objects.hasMoreElements()) {
                    DERObject nextElement = (DERObject) objects.nextElement();
                    if (nextElement instanceof DERTaggedObject) {
                        DERTaggedObject authorityKeyIdentifierTaggedObject = (DERTaggedObject) nextElement;
                        if (authorityKeyIdentifierTaggedObject.getTagNo() == 0) {
                            DEROctetString authorityKeyIdentifierOctetString = (DEROctetString) authorityKeyIdentifierTaggedObject.getObject();
                            String authorityKeyIdentifierInHex = UtilCM.array2hex(authorityKeyIdentifierOctetString.getOctets());
                            stringBuilder.append(authorityKeyIdentifierInHex);
                            break;
                        }
                    }
                }

                extensionStream.close();
            }
            stringBuilder.append(COLUMN_SEPARATOR);

            // Removes the separator after the authority key identifier, so the line ends with that
            // field, which may be empty.
            if (stringBuilder.length() > 0) {
                stringBuilder.delete(stringBuilder.length() - COLUMN_SEPARATOR.length(), stringBuilder.length());
            }

            return stringBuilder.toString();
        } catch (Throwable ex) {
            lastError = "Cannot obtain certificate information. Exception message: " + ex.getMessage() + ".";
            ex.printStackTrace();
            return null;
        } finally {
            // Closes the stream left open if an exception interrupted the parsing. On the normal
            // path this is a repeat close of an already closed stream.
            if (extensionStream != null) {
                try {
                    extensionStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Создание ЭЦП для загруженного в модуль PKCS#7 сертификата
     * @param reader
     * @param filePath
     * @param attached
     * @param objectName
     * @param pass
     * @return
     */
    public String createPkcs7(final String reader, String filePath, boolean attached, String objectName, String pass) {
        // Defaults to gost. When a reader is given, the algorithm is taken from the device list
        // instead, so callers need not pass it.
        String algorithm = "gost";
        final String readerLocal = (reader != null && reader.equals(NULL_AS_STRING)) ? null : reader;
        try {
            lastError = "";

            // With no reader there is nothing to match, and gost is used. With a reader, the
            // device list is read with privileges to find that reader's algorithm.
            if (readerLocal != null) {
                List<DeviceParameter> deviceList = AccessController.doPrivileged(
                        new PrivilegedAction<List<DeviceParameter>>() {
                            public List<DeviceParameter> run() {
                                try {
                                    return DeviceList.listOfDevices("");
                                } catch (Exception ex) {
                                    throw new JCEHardwareException(ex);
                                }
                            }
                        });
                if (deviceList != null) {
                    // алгоритм определяется по первому устройству с указанным считывателем
                    for (DeviceParameter deviceParameter : deviceList) {
                        // The first entry for this reader decides. If that device reports both,
                        // gost wins because it is tested first. If it reports neither, gost stays.
                        if (deviceParameter.getReaderName().equals(reader)) {
                            if (deviceParameter.isGost()) {
                                algorithm = "gost";
                            } else if (deviceParameter.isRsa()) {
                                algorithm = "rsa";
                            }
                            break;
                        }
                    }
                }
            }
        } catch (Throwable ex) {
            lastError = "Cannot create PKCS#7. Exception message: " + ex.getMessage() + ".";
            ex.printStackTrace();
            return null;
        }
        // Delegates with FILE_PATH data type. Any failure while listing devices returns null
        // before delegation.
        return createPkcs7(reader, filePath, FILE_PATH, attached, objectName, pass, algorithm);
    }

    /**
     * Создание ЭЦП для загруженного в модуль PKCS#7 сертификата
     * @param reader
     * @param filePath
     * @param attached
     * @param objectName
     * @param pass
     * @param algorithm
     * @return
     */
    public String createPkcs7(String reader, String filePath, boolean attached, String objectName, String pass, String algorithm) {
        // The filePath argument is always treated as a path. Signing a string needs the overload
        // that takes a data type.
        return createPkcs7(reader, filePath, FILE_PATH, attached, objectName, pass, algorithm);
    }

    /**
     * Создание ЭЦП для загруженного в модуль PKCS#7 сертификата
     * @param reader
     * @param data
     * @param dataType
     * @param attached
     * @param objectName
     * @param pass
     * @param algorithm
     * @return
     */
    public String createPkcs7(String reader, String data, int dataType, boolean attached, String objectName, String pass, String algorithm) {
        // A null digest OID makes the main overload pick the default digest for the algorithm.
        return createPkcs7(reader, data, dataType, attached, objectName, pass, algorithm, null);
    }

    /**
     * Создание ЭЦП для загруженного в модуль PKCS#7 сертификата
     * @param reader
     * @param data
     * @param dataType
     * @param attached
     * @param objectName
     * @param pass
     * @param algorithm
     * @param digestOid
     * @return
     */
    public String createPkcs7(String reader, String data, int dataType, boolean attached, String objectName, String pass, String algorithm, String digestOid) {
        try {
            lastError = "";

            // Every string argument gets the same "null"-text conversion. The primitive dataType
            // and attached values are copied into finals only so the anonymous action can read
            // them.
            final String readerLocal = (reader != null && reader.equals(NULL_AS_STRING)) ? null : reader;
            final String dataLocal = (data != null && data.equals(NULL_AS_STRING)) ? null : data;
            final int dataTypeLocal = dataType;
            final boolean attachedLocal = attached;
            final String objectNameLocal = (objectName != null && objectName.equals(NULL_AS_STRING)) ? null : objectName;
            final String passLocal = (pass != null && pass.equals(NULL_AS_STRING)) ? null : pass;
            final String algorithmLocal = (algorithm != null && algorithm.equals(NULL_AS_STRING)) ? null : algorithm;

            // Rejects an unknown algorithm before any file is read or device is opened.
            if (!algorithmLocal.equals("gost") && !algorithmLocal.equals("rsa")) {
                throw new JCEHardwareException("Unknown algorithm: " + algorithm);
            }

            final String digestOidLocal = (digestOid != null && digestOid.equals(NULL_AS_STRING)) ? null : digestOid;

            byte[] pkcs7 = AccessController.doPrivileged(
                    new PrivilegedAction<byte[]>() {
                        public byte[] run() {
                            try {
                                Map<String, String> params = new TreeMap<String, String>();
                                params.put("reader", readerLocal);
                                params.put("algorithm", algorithmLocal);

                                CMSProcessable content = null;
                                // FILE_PATH needs an existing file and a detached signature.
                                // STRING signs the text's UTF-8 bytes and may be attached or
                                // detached. Any other data type is rejected.
                                switch (dataTypeLocal) {
                                case FILE_PATH:
                                    if (!fileHelper.isFileExists(dataLocal)) {
                                        throw new RuntimeCryptoException("File '" + dataLocal + "' does not exists");
                                    }

                                    // A file path combined with attached=true is refused before
                                    // the device is touched.
                                    if (attachedLocal) {
                                        throw new RuntimeException("File can be used only for detached signature");
                                    }

                                    File file = new File(dataLocal);
                                    content = new CMSProcessableFile(file);
                                    break;
                                case STRING: {
                                    content = new CMSProcessableByteArray(dataLocal.getBytes("UTF-8"));
                                }
                                break;
                                default:
                                    throw new IllegalArgumentException("Unknown data type: " + dataTypeLocal);
                                }

                                CryptoObject cryptoObject = CryptoObject.getInstance(params);
                                Enumeration<JCEKeyPair> keyPairs = cryptoObject.getKeyList(passLocal);

                                // A null key list is an error here, unlike getObjects, because
                                // signing needs a specific key.
                                if (keyPairs == null) {
                                    throw new RuntimeCryptoException("Device have not any keys");
                                }

                                JCEKeyPair keyPair;
                                // The first key whose private key name equals objectName is used.
                                // Names later in the list are ignored, and a key without a
                                // certificate stops the search with an error instead of trying
                                // further matches.
                                while (keyPairs.hasMoreElements()) {
                                    keyPair = keyPairs.nextElement();
                                    if (keyPair.getPrivateKey().getName().equals(objectNameLocal)) {
                                        if (keyPair.getCertBlob() == null) {
                                            throw new RuntimeCryptoException("Object '" + objectNameLocal + "' have not a certificate");
                                        }

                                        // The signature object binds this device session and
                                        // private key. It is passed to generate so the device
                                        // performs the signing operation.
                                        JCESignature signature = new JCESignature(cryptoObject, keyPair.getPrivateKey());

                                        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
                                        byte[] certBodyBytes = keyPair.getCertBlob();
                                        // If the stored blob is not recognised as a certificate,
                                        // it is unpacked from gzip, as in getObjects. The X.509
                                        // parser below then reads the resulting bytes.
                                        byte[] cert = UtilCM.getCertificateBlob(certBodyBytes);
                                        if (cert == null) {
                                            GzipArchiver gzipArchiver = new GzipArchiver();
                                            certBodyBytes = gzipArchiver.ungzip(certBodyBytes);
                                        }

                                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                                        X509Certificate x509certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certBodyBytes));

                                        // Builds a one-certificate store so the signer's
                                        // certificate travels inside the SignedData.
                                        // getCertFromPkcs7 later reads it back from there.
                                        List<X509Certificate> certList = new LinkedList<X509Certificate>();
                                        certList.add(x509certificate);
                                        CertStore certStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList));

                                        gen.addCertificatesAndCRLs(certStore);

                                        // A non-blank digest OID from the caller always wins.
                                        // Otherwise gost uses DIGEST_GOST3411G and rsa uses
                                        // DIGEST_SHA1. A whitespace-only OID counts as absent.
                                        String generatorDigest = null;
                                        if (digestOidLocal != null && digestOidLocal.trim().length() != 0) {
                                            generatorDigest = digestOidLocal;
                                        } else {
                                            if (algorithmLocal.equals("gost")) {
                                                generatorDigest = CMSSignedDataGenerator.DIGEST_GOST3411G;
                                            } else {
                                                generatorDigest = CMSSignedDataGenerator.DIGEST_SHA1;
                                            }
                                        }
                                        gen.addSigner(keyPair.getPrivateKey(), x509certificate, generatorDigest);
                                        // attachedLocal decides whether the content bytes are
                                        // embedded in the SignedData. The returned bytes are the
                                        // DER encoding of the whole structure.
                                        CMSSignedData signedData = gen.generate(content, attachedLocal, signature);

                                        return signedData.getEncoded();
                                    }
                                }

                                // Reached when no key name matched. The outer catch turns this
                                // into lastError and a null result.
                                throw new RuntimeCryptoException("Object '" + objectNameLocal + "' was not found");
                            } catch (Exception ex) {
                                throw new JCEHardwareException(ex);
                            }
                        }
                    });

            return new String(Base64.encode(pkcs7));
        } catch (Throwable ex) {
            lastError = "Cannot create PKCS#7. Exception message: " + ex.getMessage() + ".";
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Проверка ЭЦП из PKCS#7
     * @param pkcs7
     * @param filePath
     * @return
     */
    public boolean verifyPkcs7(String pkcs7, String filePath) {
        // Verifies against the file at filePath. Passing null or "null" as filePath verifies using
        // only the PKCS#7 bytes.
        return verifyPkcs7(pkcs7, filePath, FILE_PATH);
    }

    /**
     * Проверка ЭЦП из PKCS#7
     * @param pkcs7
     * @param data
     * @param dataType
     * @return
     */
    public boolean verifyPkcs7(String pkcs7, String data, int dataType) {
        try {
            lastError = "";

            final String pkcs7Local = (pkcs7 != null && pkcs7.equals(NULL_AS_STRING)) ? null : pkcs7;
            final String dataLocal = (data != null && data.equals(NULL_AS_STRING)) ? null : data;
            final int dataTypeLocal = dataType;

            // The boxed result is unwrapped with booleanValue, so the action must return a
            // non-null Boolean.
            boolean result = AccessController.doPrivileged(
                    new PrivilegedAction<Boolean>() {
                        public Boolean run() {
                            try {
                                Pkcs7Data pkcs7Data = null;

                                byte[] signedData = Base64.decode(pkcs7Local);
                                // Without data, Pkcs7Data gets only the signed bytes. With data,
                                // the detached content is supplied as a file or as UTF-8 bytes,
                                // matching how createPkcs7 encodes STRING data.
                                if (dataLocal == null) {
                                    pkcs7Data = new Pkcs7Data(signedData);
                                } else {
                                    switch (dataTypeLocal) {
                                    case FILE_PATH: {
                                        if (!fileHelper.isFileExists(dataLocal)) {
                                            throw new RuntimeCryptoException("File '" + dataLocal + "' does not exists");
                                        }

                                        File file = new File(dataLocal);
                                        pkcs7Data = new Pkcs7Data(signedData, file);
                                    }
                                    break;
                                    case STRING: {
                                        pkcs7Data = new Pkcs7Data(signedData, dataLocal.getBytes("UTF-8"));
                                    }
                                    break;
                                    default:
                                        throw new IllegalArgumentException("Unknown data type: " + dataTypeLocal);
                                    }
                                }

                                // A false result can mean a failed signature check or an exception
                                // such as bad Base64. The outer catch also returns false, so
                                // callers tell them apart by whether getLastError is empty.
                                return pkcs7Data.verify();
                            } catch (Exception ex) {
                                throw new JCEHardwareException(ex);
                            }
                        }
                    }).booleanValue();
            return result;
        } catch (Throwable ex) {
            lastError = "Cannot verify PKCS#7. Exception message: " + ex.getMessage() + ".";
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Получение оригинального документа из PKCS#7
     * @param pkcs7
     * @return
     */
    public String getInfoFromPkcs7(String pkcs7) {
        try {
            lastError = "";

            final String pkcs7Local = (pkcs7 != null && pkcs7.equals(NULL_AS_STRING)) ? null : pkcs7;

            return AccessController.doPrivileged(
                    new PrivilegedAction<String>() {
                        public String run() {
                            try {
                                byte[] signedData = Base64.decode(pkcs7Local);
                                Pkcs7Data pkcs7Data = new Pkcs7Data(signedData);

                                // Decodes the embedded content as UTF-8, the reverse of the STRING
                                // branch in createPkcs7. Binary content would not survive this
                                // conversion.
                                return new String(pkcs7Data.getData(), "UTF-8");
                            } catch (Exception ex) {
                                throw new JCEHardwareException(ex);
                            }
                        }
                    });
        } catch (Throwable ex) {
            lastError = "Cannot obtain information from PKCS#7. Exception message: " + ex.getMessage() + ".";
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Получение сертификатов из PKCS#7
     * @param pkcs7
     * @return
     */
    public String getCertFromPkcs7(String pkcs7) {
        try {
            lastError = "";

            final String pkcs7Local = (pkcs7 != null && pkcs7.equals(NULL_AS_STRING)) ? null : pkcs7;

            return AccessController.doPrivileged(new PrivilegedAction<String>() {
                    public String run() {
                        try {
                            String certs = "";
                            CMSSignedData signedData = new CMSSignedData(Base64.decode(pkcs7Local));
                            // Collects the certificates carried in the SignedData so each signer's
                            // certificate can be found by signer identifier.
                            CertStore store = signedData.getCertificatesAndCRLs("Collection", null);

                            SignerInformationStore sis = signedData.getSignerInfos();
                            Collection<SignerInformation> signers = sis.getSigners();
                            X509Certificate certificate = null;
                            // For each signer, only the first certificate matching its SID is
                            // taken. Signers with no matching certificate are skipped. Two signers
                            // give "c1|col|c2".
                            for (SignerInformation signer : signers) {
                                Collection certificates = store.getCertificates(signer.getSID());
                                Iterator itr = certificates.iterator();
                                if (itr.hasNext()) {
                                    certificate = (X509Certificate) itr.next();
                                    // The first certificate is added without a separator, so no
                                    // trailing separator needs trimming. No signers gives "".
                                    if (certs.isEmpty()) {
                                        certs = new String(Base64.encode(certificate.getEncoded()));
                                    } else {
                                        certs += COLUMN_SEPARATOR + new String(Base64.encode(certificate.getEncoded()));
                                    }
                                }
                            }

                            return certs;
                        } catch (Exception ex) {
                            throw new JCEHardwareException(ex);
                        }
                    }
                });
        } catch (Throwable ex) {
            lastError = "Cannot obtain certificate from PKCS#7. Exception message: " + ex.getMessage() + ".";
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Генерация ключевой пары
     * @param reader
     * @param algType
     * @param objectName
     * @param pass
     * @return
     */
    public String generateKeyPair(String reader, int algType, String objectName, String pass) {
        // The older form assumes gost, so algType must be 1 or 2 or the call fails.
        return generateKeyPair(reader, algType, objectName, pass, "gost");
    }

    /**
     * Генерация ключевой пары
     * @param reader
     * @param algType
     * @param objectName
     * @param pass
     * @param algorithm
     * @return
     */
    public String generateKeyPair(String reader, int algType, String objectName, String pass, String algorithm) {
        try {
            lastError = "";
            final String readerLocal = (reader != null && reader.equals(NULL_AS_STRING)) ? null : reader;
            final int algTypeLocal = algType;
            final String objectNameLocal = (objectName != null && objectName.equals(NULL_AS_STRING)) ? null : objectName;
            final String passLocal = (pass != null && pass.equals(NULL_AS_STRING)) ? null : pass;
            final String algorithmLocal = (algorithm != null && algorithm.equals(NULL_AS_STRING)) ? null : algorithm;

            if (!algorithmLocal.equals("gost") && !algorithmLocal.equals("rsa")) {
                throw new JCEHardwareException("Unknown algorithm: " + algorithm);
            }

            // типы 1-2 допустимы только для ГОСТ, типы 3-8 только для RSA
            switch (algType) {
            case 1:
            case 2: {
                if (!algorithmLocal.equals("gost")) {
                    throw new JCEHardwareException("Unknown algorithm type '" + algType + "' for algorithm: " + algorithm);
                }
            }
            break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8: {
                if (!algorithmLocal.equals("rsa")) {
                    throw new JCEHardwareException("Unknown algorithm type '" + algType + "' for algorithm: " + algorithm);
                }
            }
            break;
            default:
                // Any algType outside 1-8 fails here, before any device access. The returned
                // message names the rejected value.
                throw new JCEHardwareException("Unknown algorithm type: " + algType);
            }

            // The returned bytes are the new public key, after the same reverseParts step that
            // getObjects applies.
            byte[] publicKey = AccessController.doPrivileged(
                    new PrivilegedAction<byte[]>() {
                        public byte[] run() {
                            try {
                                Map<String, String> params = new TreeMap<String, String>();
                                params.put("reader", readerLocal);
                                params.put("algorithm", algorithmLocal);

                                CryptoObject cryptoObject = CryptoObject.getInstance(params);
                                Enumeration<JCEKeyPair> keyPairs = cryptoObject.getKeyList(passLocal);
                                // Refuses an existing name, so a second key with the same
                                // objectName cannot be created and later lookups by name stay
                                // unambiguous. A null key list is treated as no existing keys.
                                if (keyPairs != null) {
                                    while (keyPairs.hasMoreElements()) {
                                        JCEKeyPair keyPair = keyPairs.nextElement();
                                        if (keyPair.getPrivateKey().getName().equals(objectNameLocal)) {
                                            throw new RuntimeException("Object with name '" + objectNameLocal + "' already exists. Please, try another.");
                                        }
                                    }
                                }

                                // The key is created under the validated type, name and password.
                                // Only the public key is returned to the caller.
                                JCEKeyPair keyPair = cryptoObject.createKey(algTypeLocal, objectNameLocal, passLocal);
                                return UtilCM.reverseParts(keyPair.getPublicKey().getpKey(), 0);
                            } catch (Exception ex) {
                                throw new JCEHardwareException(ex);
                            }
                        }
                    });

            return new String(Base64.encode(publicKey));
        } catch (Throwable ex) {
            lastError = "Cannot generate key pair. Exception message: " + ex.getMessage() + ".";
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Удаление ключевой пары
     * @param reader
     * @param objectName
     * @param pass
     * @return
     */
    public boolean deleteKeyPair(String reader, String objectName, String pass) {
        // The older form assumes gost, so it only finds keys on a gost device.
        return deleteKeyPair(reader, objectName, pass, "gost");
    }

    /**
     * Удаление ключевой пары
     * @param reader
     * @param objectName
     * @param pass
     * @param algorithm
     * @return
     */
    public boolean deleteKeyPair(String reader, String objectName, String pass, String algorithm) {
        try {
            lastError = "";
            final String readerLocal = (reader != null && reader.equals(NULL_AS_STRING)) ? null : reader;
            final String objectNameLocal = (objectName != null && objectName.equals(NULL_AS_STRING)) ? null : objectName;
            final String passLocal = (pass != null && pass.equals(NULL_AS_STRING)) ? null : pass;
            final String algorithmLocal = (algorithm != null && algorithm.equals(NULL_AS_STRING)) ? null : algorithm;

            if (!algorithmLocal.equals("gost") && !algorithmLocal.equals("rsa")) {
                throw new JCEHardwareException("Unknown algorithm: " + algorithm);
            }

            Boolean result = AccessController.doPrivileged(
                    new PrivilegedAction<Boolean>() {
                        public Boolean run() {
                            try {
                                Map<String, String> params = new TreeMap<String, String>();
                                params.put("reader", readerLocal);
                                params.put("algorithm", algorithmLocal);

                                CryptoObject cryptoObject = CryptoObject.getInstance(params);
                                Enumeration<JCEKeyPair> keyPairs = cryptoObject.getKeyList(passLocal);
                                // Returns true only if a key with this name was found and
                                // deleteKey finished without throwing. An absent name gives false
                                // with an empty lastError, while errors give false with a message.
                                if (keyPairs != null) {
                                    while (keyPairs.hasMoreElements()) {
                                        JCEKeyPair keyPair = keyPairs.nextElement();
                                        if (keyPair.getPrivateKey().getName().equals(objectNameLocal)) {
                                            cryptoObject.deleteKey(objectNameLocal, passLocal);
                                            return true;
                                        }
                                    }
                                }
                                return false;
                            } catch (Exception ex) {
                                throw new JCEHardwareException(ex);
                            }
                        }
                    });
            // The Boolean from the action is unboxed on return.
            return result;
        } catch (Throwable ex) {
            lastError = "Cannot delete key pair. Exception message: " + ex.getMessage() + ".";
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Создание PKCS#10 запроса
     * @param reader
     * @param subject
     * @param templateCn
     * @param objectName
     * @param pass
     * @return
     */
    public String createPkcs10(String reader, String subject, String templateCn, String objectName, String pass) {
        // Fixes the algorithm to gost for older callers.
        return createPkcs10(reader, subject, templateCn, objectName, pass, "gost");
    }

    /**
     * Создание PKCS#10 запроса
     * @param reader
     * @param subject
     * @param templateCn
     * @param objectName
     * @param pass
     * @param algorithm
     * @return
     */
    public String createPkcs10(String reader, String subject, String templateCn, String objectName, String pass, String algorithm) {
        // Null OIDs send the request through the device's own generatePKCS10 path.
        return createPkcs10(reader, subject, templateCn, objectName, pass, algorithm, null, null);
    }

    /**
     * Создание PKCS#10 запроса
     * @param reader
     * @param subject
     * @param templateCn
     * @param objectName
     * @param pass
     * @param algorithm
     * @param publicKeyOid
     * @param signatureOid
     * @return
     */
    public String createPkcs10(String reader, String subject, String templateCn, String objectName, String pass, String algorithm, String publicKeyOid, String signatureOid) {
        try {
            lastError = "";
            final String readerLocal = (reader != null && reader.equals(NULL_AS_STRING)) ? null : reader;
            // The raw subject is logged before the "null"-text conversion, so the log shows
            // exactly what the caller passed.
            if (subject != null) {
                System.out.printf("Subject for PKCS#10: %s\n", subject);
            }
            final String subjectLocal = (subject != null && subject.equals(NULL_AS_STRING)) ? null : subject;
            // A missing, "null" or whitespace-only subject is rejected before any device access.
            if (subjectLocal == null || subjectLocal.trim().length() == 0) {
                throw new RuntimeCryptoException("Illegal subject: " + subject);
            }
            final String templateCnLocal = (templateCn != null && templateCn.equals(NULL_AS_STRING)) ? null : templateCn;
            final String objectNameLocal = (objectName != null && objectName.equals(NULL_AS_STRING)) ? null : objectName;
            final String passLocal = (pass != null && pass.equals(NULL_AS_STRING)) ? null : pass;
            final String algorithmLocal = (algorithm != null && algorithm.equals(NULL_AS_STRING)) ? null : algorithm;

            if (!algorithmLocal.equals("gost") && !algorithmLocal.equals("rsa")) {
                throw new JCEHardwareException("Unknown algorithm: " + algorithm);
            }

            final String publicKeyOidLocal = (publicKeyOid != null && publicKeyOid.equals(NULL_AS_STRING)) ? null : publicKeyOid;
            final String signatureOidLocal = (signatureOid != null && signatureOid.equals(NULL_AS_STRING)) ? null : signatureOid;

            byte[] pkcs10 = AccessController.doPrivileged(
                    new PrivilegedAction<byte[]>() {
                        public byte[] run() {
                            try {
                                Map<String, String> params = new TreeMap<String, String>();
                                params.put("reader", readerLocal);
                                params.put("algorithm", algorithmLocal);

                                CryptoObject cryptoObject = CryptoObject.getInstance(params);
                                // The subject text is parsed into an X509Name here, so a malformed
                                // DN fails inside the action and is reported through lastError.
                                X509Name x509name = new X509Name(subjectLocal);
                                Enumeration<JCEKeyPair> keyPairs = cryptoObject.getKeyList(passLocal);
                                if (keyPairs == null) {
                                    throw new RuntimeCryptoException("Device have not any keys");
                                }

                                JCEKeyPair keyPair;
                                while (keyPairs.hasMoreElements()) {
                                    keyPair = keyPairs.nextElement();
                                    if (keyPair.getPrivateKey().getName().equals(objectNameLocal)) {
                                        ASN1Set templateAsn = null;
                                        // A non-blank template name is wrapped into a fixed DN.
                                        // For example, templateCn "User" gives
                                        // "CN=User,O=Template,C=KZ", which MSTemplate turns into
                                        // the attribute set. A blank name sends null.
                                        if (templateCnLocal != null && templateCnLocal.trim().length() > 0) {
                                            String templateDn = "CN=" + templateCnLocal + ",O=Template,C=KZ";
                                            templateAsn = MSTemplate.getASN1Template(templateDn);
                                        }
                                        // The custom request creator is used only when both OIDs
                                        // are non-blank. If either one is missing, the device
                                        // default is used and the other OID is ignored.
                                        if (publicKeyOidLocal == null || publicKeyOidLocal.trim().length() == 0 ||
                                                signatureOidLocal == null || signatureOidLocal.trim().length() == 0) {
                                            return cryptoObject.generatePKCS10(x509name, keyPair.getPrivateKey(), keyPair.getPublicKey(), templateAsn);
                                        } else {
                                            Pkcs10RequestCreator pkcs10RequestCreator =
                                                    new Pkcs10RequestCreator(
                                                            x509name,
                                                            keyPair.getPrivateKey(),
                                                            keyPair.getPublicKey(),
                                                            templateAsn,
                                                            cryptoObject,
                                                            publicKeyOidLocal,
                                                            signatureOidLocal);
                                            return pkcs10RequestCreator.createPkcs10();
                                        }
                                    }
                                }
                                // Reached only when no key name matched objectName.
                                throw new RuntimeCryptoException("Object '" + objectNameLocal + "' was not found");
                            } catch (Exception ex) {
                                throw new JCEHardwareException(ex);
                            }
                        }
                    });
            // The DER request is returned as Base64 text.
            return new String(Base64.encode(pkcs10));
        } catch (Throwable ex) {
            lastError = "Cannot create PKCS#10. Exception message: " + ex.getMessage() + ".";
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Загрузка сертификата
     * @param reader
     * @param certificate
     * @param objectName
     * @param pass
     * @return
     */
    public boolean setCertificate(String reader, String certificate, String objectName, String pass) {
        // Uses gost by default, like the other legacy overloads.
        return setCertificate(reader, certificate, objectName, pass, "gost");
    }

    /**
     * Загрузка сертификата
     * @param reader
     * @param certificate
     * @param objectName
     * @param pass
     * @param algorithm
     * @return
     */
    public boolean setCertificate(String reader, String certificate, String objectName, String pass, String algorithm) {
        try {
            lastError = "";
            final String readerLocal = (reader != null && reader.equals(NULL_AS_STRING)) ? null : reader;
            final String certificateLocal = (certificate != null && certificate.equals(NULL_AS_STRING)) ? null : certificate;
            final String objectNameLocal = (objectName != null && objectName.equals(NULL_AS_STRING)) ? null : objectName;
            final String passLocal = (pass != null && pass.equals(NULL_AS_STRING)) ? null : pass;
            final String algorithmLocal = (algorithm != null && algorithm.equals(NULL_AS_STRING)) ? null : algorithm;

            if (!algorithmLocal.equals("gost") && !algorithmLocal.equals("rsa")) {
                throw new JCEHardwareException("Unknown algorithm: " + algorithm);
            }

            Boolean result = AccessController.doPrivileged(
                    new PrivilegedAction<Boolean>() {
                        public Boolean run() {
                            try {
                                Map<String, String> params = new TreeMap<String, String>();
                                params.put("reader", readerLocal);
                                params.put("algorithm", algorithmLocal);

                                CryptoObject cryptoObject = CryptoObject.getInstance(params);
                                Enumeration<JCEKeyPair> keyPairs = cryptoObject.getKeyList(passLocal);
                                if (keyPairs == null) {
                                    throw new RuntimeCryptoException("Device have not any keys");
                                }

                                JCEKeyPair keyPair;
                                while (keyPairs.hasMoreElements()) {
                                    keyPair = keyPairs.nextElement();
                                    if (keyPair.getPrivateKey().getName().equals(objectNameLocal)) {
                                        // The certificate is decoded only after a key with that
                                        // name is found, so an unknown name is reported before bad
                                        // certificate data.
                                        byte[] cert = UtilCM.getCertificateBlob(Base64.decode(certificateLocal));
                                        if (cert == null) {
                                            throw new RuntimeCryptoException("Certificate bad data: " + certificateLocal);
                                        }

                                        // For certificate types 2 and 3, the private key object's
                                        // name is set to an empty string before the certificate is
                                        // written. Other types keep the key's current name.
                                        int certificateType = UtilCM.getCertificateType(cert);
                                        if (certificateType == 2 || certificateType == 3) {
                                            keyPair.getPrivateKey().setName("");
                                        }
                                        // The certificate bytes are written for the matched
                                        // private key. Success is reported as true only if this
                                        // call does not throw.
                                        cryptoObject.setCertificate(cert, keyPair.getPrivateKey());

                                        return true;
                                    }
                                }
                                throw new RuntimeCryptoException("Object '" + objectNameLocal + "' was not found");
                            } catch (Exception ex) {
                                throw new JCEHardwareException(ex);
                            }
                        }
                    });
            return result;
        } catch (Throwable ex) {
            lastError = "Cannot install certificate. Exception message: " + ex.getMessage() + ".";
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Сохранение данных в файл
     * @param data в формате Base64
     * @param path
     * @return
     */
    public boolean saveData(String data, String path) {
        try {
            lastError = "";
            data = (data != null && data.equals(NULL_AS_STRING)) ? null : data;
            path = (path != null && path.equals(NULL_AS_STRING)) ? null : path;

            // The data arrives as Base64 and is decoded before writing, so the file holds the raw
            // bytes. The method runs without doPrivileged, so it relies on the permissions of the
            // code calling it.
            fileHelper.saveData(Base64.decode(data), path);

            return true;
        } catch (Throwable ex) {
            lastError = "Cannot save data to file \"" + path + "\". Exception message: " + ex.getMessage() + ".";
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Загрузка данных из файла
     * @param path
     * @return данные в формате Base64
     */
    public String loadData(String path) {
        try {
            lastError = "";
            path = (path != null && path.equals(NULL_AS_STRING)) ? null : path;

            // Reads the whole file into memory and returns it as Base64. This is the counterpart
            // of saveData.
            byte[] fileContent = fileHelper.loadData(path);
            byte[] result = Base64.encode(fileContent);

            return new String(result);
        } catch (Throwable ex) {
            lastError = "Cannot load data from file \"" + path + "\". Exception message: " + ex.getMessage() + ".";
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Создание диалогового окна выбора типа файла
     * @param extensions
     * @param description
     * @param type
     * @return
     */
    public String createDialog(String extensions, String description, int type) {
        try {
            lastError = "";
            List list = null;
            extensions = (extensions != null && extensions.equals(NULL_AS_STRING)) ? null : extensions;
            // A missing extension list becomes null, meaning no filter. A missing description
            // becomes an empty string instead of null.
            description = (description != null && !description.equals(NULL_AS_STRING)) ? description : "";

            if (extensions != null && extensions.trim().length() > 0) {
                // Extensions use the column separator. For example, "xml|col|p7s" splits into the
                // list [xml, p7s], which goes to the helper as its filter.
                String[] exstArray = extensions.split(IN_COLUMN_SEPARATOR);
                list = Arrays.asList(exstArray);
            }
            // The int type is passed straight to the helper. The directory overload below uses
            // JFileChooser constants.
            return fileHelper.createDialog(list, description, type);
        } catch (Throwable ex) {
            lastError = "Cannot select file. Exception message: " + ex.getMessage() + ".";
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Создание диалогового окна выбора директории
     * @return
     */
    public String createDialog() {
        try {
            lastError = "";
            // Opens a directory-only chooser with no filter or description and returns the chosen
            // path from the helper.
            return fileHelper.createDialog(null, null, JFileChooser.OPEN_DIALOG, JFileChooser.DIRECTORIES_ONLY);
        } catch (Throwable ex) {
            lastError = "Cannot select directory. Exception message: " + ex.getMessage() + ".";
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Получение размера файла
     * @param path
     * @return
     */
    public Integer getFileSize(String path) {
        try {
            lastError = "";
            path = (path != null && path.equals(NULL_AS_STRING)) ? null : path;

            // Returns a boxed Integer so that failure can be signalled with null, separate from a
            // real size of zero.
            return fileHelper.getFileSize(path);
        } catch (Throwable ex) {
            lastError = "Cannot get size of \"" + path + "\". Exception message: " + ex.getMessage() + ".";
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Проверка пароля
     * @param reader
     * @param pass
     * @param algorithm
     * @return
     */
    public boolean checkPassword(String reader, String pass, String algorithm) {
        try {
            lastError = "";
            final String readerLocal = (reader != null && reader.equals(NULL_AS_STRING)) ? null : reader;
            final String passLocal = (pass != null && pass.equals(NULL_AS_STRING)) ? null : pass;
            final String algorithmLocal = (algorithm != null && algorithm.equals(NULL_AS_STRING)) ? null : algorithm;

            if (!algorithmLocal.equals("gost") && !algorithmLocal.equals("rsa")) {
                throw new JCEHardwareException("Unknown algorithm: " + algorithm);
            }

            Boolean result = AccessController.doPrivileged(
                    new PrivilegedAction<Boolean>() {
                        public Boolean run() {
                            try {
                                Map<String, String> params = new TreeMap<String, String>();
                                params.put("reader", readerLocal);
                                params.put("algorithm", algorithmLocal);

                                CryptoObject cryptoObject = CryptoObject.getInstance(params);
                                // The result comes from the device layer. As in the other boolean
                                // methods, false also covers errors, and lastError tells the two
                                // apart.
                                return cryptoObject.checkPassword(passLocal);
                            } catch (Exception ex) {
                                throw new JCEHardwareException(ex);
                            }
                        }
                    });
            return result;
        } catch (Throwable ex) {
            lastError = "Cannot check password. Exception message: " + ex.getMessage() + ".";
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Смена пароля
     * @param reader
     * @param oldPass
     * @param newPass
     * @param algorithm
     * @return
     */
    public boolean changePassword(String reader, String oldPass, String newPass, String algorithm) {
        try {
            lastError = "";
            final String readerLocal = (reader != null && reader.equals(NULL_AS_STRING)) ? null : reader;
            final String oldPassLocal = (oldPass != null && oldPass.equals(NULL_AS_STRING)) ? null : oldPass;
            final String newPassLocal = (newPass != null && newPass.equals(NULL_AS_STRING)) ? null : newPass;
            final String algorithmLocal = (algorithm != null && algorithm.equals(NULL_AS_STRING)) ? null : algorithm;

            if (!algorithmLocal.equals("gost") && !algorithmLocal.equals("rsa")) {
                throw new JCEHardwareException("Unknown algorithm: " + algorithm);
            }

            AccessController.doPrivileged(
                    new PrivilegedAction<Void>() {
                        public Void run() {
                            try {
                                Map<String, String> params = new TreeMap<String, String>();
                                params.put("reader", readerLocal);
                                params.put("algorithm", algorithmLocal);

                                CryptoObject cryptoObject = CryptoObject.getInstance(params);
                                // Nothing is returned from the device call. Success is inferred
                                // from the absence of an exception, so the method returns true
                                // only if changePassword does not throw.
                                cryptoObject.changePassword(oldPassLocal, newPassLocal);
                                return null;
                            } catch (Exception ex) {
                                throw new JCEHardwareException(ex);
                            }
                        }
                    });
            return true;
        } catch (Throwable ex) {
            lastError = "Cannot change password. Exception message: " + ex.getMessage() + ".";
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Проверка лицензии
     * @param reader
     * @param algorithm
     * @return
     */
    public boolean checkLicense(String reader, String algorithm) {
        try {
            lastError = "";
            final String readerLocal = (reader != null && reader.equals(NULL_AS_STRING)) ? null : reader;
            final String algorithmLocal = (algorithm != null && algorithm.equals(NULL_AS_STRING)) ? null : algorithm;

            if (!algorithmLocal.equals("gost") && !algorithmLocal.equals("rsa")) {
                throw new JCEHardwareException("Unknown algorithm: " + algorithm);
            }

            Boolean result = AccessController.doPrivileged(
                    new PrivilegedAction<Boolean>() {
                        public Boolean run() {
                            try {
                                Map<String, String> params = new TreeMap<String, String>();
                                params.put("reader", readerLocal);
                                params.put("algorithm", algorithmLocal);

                                CryptoObject cryptoObject = CryptoObject.getInstance(params);
                                // The device's license check decides the result. An exception
                                // gives false with a message in lastError.
                                return cryptoObject.checkLicense();
                            } catch (Exception ex) {
                                throw new JCEHardwareException(ex);
                            }
                        }
                    });
            return result;
        } catch (Throwable ex) {
            lastError = "Cannot check license. Exception message: " + ex.getMessage() + ".";
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Создане запроса статуса
     * @param reader
     * @param objectName
     * @param pass
     * @param algorithm
     * @return
     */
    public String createOcspRequest(String reader, String objectName, String pass, String algorithm) {
        try {
            lastError = "";
            final String readerLocal = (reader != null && reader.equals(NULL_AS_STRING)) ? null : reader;
            final String objectNameLocal = (objectName != null && objectName.equals(NULL_AS_STRING)) ? null : objectName;
            final String passLocal = (pass != null && pass.equals(NULL_AS_STRING)) ? null : pass;
            final String algorithmLocal = (algorithm != null && algorithm.equals(NULL_AS_STRING)) ? null : algorithm;

            if (!algorithmLocal.equals("gost") && !algorithmLocal.equals("rsa")) {
                throw new JCEHardwareException("Unknown algorithm: " + algorithm);
            }

            byte[] ocsp = AccessController.doPrivileged(
                    new PrivilegedAction<byte[]>() {
                        public byte[] run() {
                            try {
                                Map<String, String> params = new TreeMap<String, String>();
                                params.put("reader", readerLocal);
                                params.put("algorithm", algorithmLocal);

                                CryptoObject cryptoObject = CryptoObject.getInstance(params);
                                Enumeration<JCEKeyPair> keyPairs = cryptoObject.getKeyList(passLocal);
                                // A null key list is reported in terms of certificates because the
                                // request needs a certificate blob.
                                if (keyPairs == null) {
                                    throw new RuntimeCryptoException("Device have not any " + algorithmLocal + " certificates");
                                }

                                JCEKeyPair keyPair;
                                while (keyPairs.hasMoreElements()) {
                                    keyPair = keyPairs.nextElement();
                                    // Keys with another name, or with this name but no
                                    // certificate, are skipped. The first key with this name and a
                                    // certificate is used, and the loop continues past
                                    // certificate-less duplicates.
                                    if (!keyPair.getPrivateKey().getName().equals(objectNameLocal)) {
                                        continue;
                                    }

                                    if (keyPair.getCertBlob() == null) {
                                        continue;
                                    }

                                    OCSPUtilities ocspUtilities = new OCSPUtilities();
                                    // The stored blob is passed as is, without the gzip fallback
                                    // used elsewhere. The digest OID is the fixed
                                    // GammaObjectIndentifiers.gost34311 value for both gost and
                                    // rsa.
                                    return ocspUtilities.generateOcspRequest(keyPair.getCertBlob(),
                                            objectNameLocal,
                                            GammaObjectIndentifiers.gost34311.getId(),
                                            null,
                                            "gammaca");
                                }
                                throw new RuntimeCryptoException("Object '" + objectNameLocal + "' was not found");
                            } catch (Exception ex) {
                                throw new JCEHardwareException(ex);
                            }
                        }
                    });
            return new String(Base64.encode(ocsp));
        } catch (Throwable ex) {
            lastError = "Cannot create OCSP request. Exception message: " + ex.getMessage() + ".";
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Обработка OCSP ответа
     * @param ocspResponse
     * @return
     */
    public String verifyOcspResponse(String ocspResponse) {
        try {
            lastError = "";
            final String ocspResponseLocal = (ocspResponse != null && ocspResponse.equals(NULL_AS_STRING)) ? null : ocspResponse;

            Integer certificateStatus = AccessController.doPrivileged(
                    new PrivilegedAction<Integer>() {
                        public Integer run() {
                            try {
                                OCSPUtilities ocspUtilities = new OCSPUtilities();
                                // Only the "status" entry of the parsed result is used, and it
                                // must be an Integer. Other entries in the map are discarded.
                                Map resultMap = ocspUtilities.verifyOcspResponse(Base64.decode(ocspResponseLocal));
                                return (Integer) resultMap.get("status");
                            } catch (Exception ex) {
                                throw new JCEHardwareException(ex);
                            }
                        }
                    });

            // String.valueOf turns a missing status into the text "null". By this class's
            // convention, a caller would read that as null even though lastError stays empty.
            return String.valueOf(certificateStatus);
        } catch (Throwable ex) {
            lastError = "Cannot verify OCSP response. Exception message: " + ex.getMessage() + ".";
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Создане запроса на получение TimeStamp
     * @param reader
     * @param data
     * @param dataType
     * @param reqPolicy
     * @param objectName
     * @param pass
     * @param algorithm
     * @return
     */
    public String createTimestampRequest(String reader, String data, int dataType, String reqPolicy, String objectName, String pass, String algorithm) {
        try {
            lastError = "";
            final String readerLocal = (reader != null && reader.equals(NULL_AS_STRING)) ? null : reader;
            final String dataLocal = (data != null && data.equals(NULL_AS_STRING)) ? null : data;
            // objectName and pass are not read by this method. The request is built from the
            // content and policy only.
            final int dataTypeLocal = dataType;
            final String algorithmLocal = (algorithm != null && algorithm.equals(NULL_AS_STRING)) ? null : algorithm;
            if (!algorithmLocal.equals("gost") && !algorithmLocal.equals("rsa")) {
                throw new JCEHardwareException("Unknown algorithm: " + algorithm);
            }
            final String reqPolicyLocal = (reqPolicy != null && reqPolicy.equals(NULL_AS_STRING)) ? null : reqPolicy;

            byte[] tsp = AccessController.doPrivileged(
                    new PrivilegedAction<byte[]>() {
                        public byte[] run() {
                            try {
                                Map<String, String> params = new TreeMap<String, String>();
                                params.put("reader", readerLocal);
                                params.put("algorithm", algorithmLocal);

                                CryptoObject cryptoObject = CryptoObject.getInstance(params);

                                CMSProcessable content = null;
                                // Unlike createPkcs7, a file path is allowed here without the
                                // attached restriction, because no signature is produced.
                                switch (dataTypeLocal) {
                                case FILE_PATH:
                                    if (!fileHelper.isFileExists(dataLocal)) {
                                        throw new RuntimeCryptoException("File '" + dataLocal + "' does not exists");
                                    }

                                    File file = new File(dataLocal);
                                    content = new CMSProcessableFile(file);
                                    break;
                                case STRING: {
                                    content = new CMSProcessableByteArray(dataLocal.getBytes("UTF-8"));
                                }
                                break;
                                default:
                                    throw new IllegalArgumentException("Unknown data type: " + dataTypeLocal);
                                }

                                // The request is generated from the content and the optional
                                // policy, which may be null, and is returned as Base64.
                                return cryptoObject.generateTimestampRequest(content, reqPolicyLocal);
                            } catch (Exception ex) {
                                throw new JCEHardwareException(ex);
                            }
                        }
                    });
            return new String(Base64.encode(tsp));
        } catch (Throwable ex) {
            lastError = "Cannot create Timestamp request. Exception message: " + ex.getMessage() + ".";
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Разбор ответа верификатора: возвращает содержимое первого тегированного элемента
     * @param verifierResponse
     * @return
     */
    public String parseVerifierResponse(String verifierResponse) {
        try {
            lastError = "";
            final String verifierResponseLocal = (verifierResponse != null && verifierResponse.equals(NULL_AS_STRING)) ? null : verifierResponse;

            return AccessController.doPrivileged(
                    new PrivilegedAction<String>() {
                        public String run() {
                            ASN1InputStream in = null;
                            try {
                                in = new ASN1InputStream(Base64.decode(verifierResponseLocal));
                                // The decoded bytes must be a DER SEQUENCE. Anything else fails
                                // the cast and is reported through lastError.
                                DERSequence asnBody = (DERSequence) in.readObject();
                                Enumeration objects = asnBody.getObjects();
                                DEREncodable object;
                                while (objects.hasMoreElements()) {
                                    object = (DEREncodable) objects.nextElement();
                                    // Untagged elements are skipped. The first tagged element is
                                    // read as an OCTET STRING and its bytes are returned as UTF-8
                                    // text. Later tagged elements are never looked at.
                                    if (object instanceof DERTaggedObject) {
                                        DERTaggedObject derTaggedObject = (DERTaggedObject) object;
                                        DEROctetString derOctetString = (DEROctetString) DEROctetString.getInstance(derTaggedObject);
                                        return new String(derOctetString.getOctets(), "UTF-8");
                                    }
                                }
                            } catch (Exception ex) {
                                throw new JCEHardwareException(ex);
                            } finally {
                                // The stream is closed both after a successful return and after an
                                // exception, before the result or error leaves the action.
                                if (in != null) {
                                    try {
                                        in.close();
                                    } catch (IOException ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                            // Reached when the sequence has no tagged element. The method then
                            // returns null with this text in lastError.
                            throw new RuntimeException("Status was not found");
                        }
                    });
        } catch (Throwable ex) {
            lastError = "Cannot parse Verifier response. Exception message: " + ex.getMessage() + ".";
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Получение свободной памяти модуля
     * @param reader
     * @param algorithm
     * @return
     */
    public Integer getFreeMemorySize(String reader, String algorithm) {
        try {
            lastError = "";
            final String readerLocal = (reader != null && reader.equals(NULL_AS_STRING)) ? null : reader;
            final String algorithmLocal = (algorithm != null && algorithm.equals(NULL_AS_STRING)) ? null : algorithm;
            if (!algorithmLocal.equals("gost") && !algorithmLocal.equals("rsa")) {
                throw new JCEHardwareException("Unknown algorithm: " + algorithm);
            }

            return AccessController.doPrivileged(
                    new PrivilegedAction<Integer>() {
                        public Integer run() {
                            try {
                                Map<String, String> params = new TreeMap<String, String>();
                                params.put("reader", readerLocal);
                                params.put("algorithm", algorithmLocal);

                                CryptoObject cryptoObject = CryptoObject.getInstance(params);

                                // The size comes straight from the device and is boxed, so a
                                // failure can return null.
                                return cryptoObject.getFreeMemorySize();
                            } catch (Exception ex) {
                                throw new JCEHardwareException(ex);
                            }
                        }
                    });
        } catch (Throwable ex) {
            lastError = "Cannot get free memory size. Exception message: " + ex.getMessage() + ".";
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Получение серийного номера модуля
     * @param reader
     * @param algorithm
     * @return
     */
    public String getSerialNumber(String reader, String algorithm) {
        try {
            lastError = "";
            final String readerLocal = (reader != null && reader.equals(NULL_AS_STRING)) ? null : reader;
            final String algorithmLocal = (algorithm != null && algorithm.equals(NULL_AS_STRING)) ? null : algorithm;
            if (!algorithmLocal.equals("gost") && !algorithmLocal.equals("rsa")) {
                throw new JCEHardwareException("Unknown algorithm: " + algorithm);
            }

            return AccessController.doPrivileged(
                    new PrivilegedAction<String>() {
                        public String run() {
                            try {
                                Map<String, String> params = new TreeMap<String, String>();
                                params.put("reader", readerLocal);
                                params.put("algorithm", algorithmLocal);

                                CryptoObject cryptoObject = CryptoObject.getInstance(params);

                                // The device's serial number string is returned unchanged.
                                return cryptoObject.getSerialNumber();
                            } catch (Exception ex) {
                                throw new JCEHardwareException(ex);
                            }
                        }
                    });
        } catch (Throwable ex) {
            lastError = "Cannot get serial number. Exception message: " + ex.getMessage() + ".";
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Выводит диалог для ввода пароля
     * @param message
     * @param title
     * @param numberOfColumns
     * @return
     */
    public String createPasswordDialog(String message, String title, int numberOfColumns) {
        try {
            lastError = "";
            final String messageLocal = (message != null && message.equals(NULL_AS_STRING)) ? null : message;
            final String titleLocal = (title != null && title.equals(NULL_AS_STRING)) ? null : title;
            final int numberOfColumnsLocal = numberOfColumns;

            return AccessController.doPrivileged(
                    new PrivilegedAction<String>() {
                        public String run() {
                            JPanel panel;

                            try {
                                // Builds a panel with the prompt label next to a password field
                                // that is numberOfColumns characters wide.
                                panel = new JPanel();
                                JLabel label = new JLabel(messageLocal);
                                JPasswordField pass = new JPasswordField(numberOfColumnsLocal);
                                panel.add(label);
                                panel.add(pass);
                                String[] options = new String[] {"OK", "Отмена"};
                                // With no parent component the dialog is centred on the screen.
                                // The second button, "Отмена", is the initial selection, so
                                // pressing Enter at once cancels.
                                int option = JOptionPane.showOptionDialog(null,
                                        panel,
                                        titleLocal,
                                        JOptionPane.OK_CANCEL_OPTION,
                                        JOptionPane.PLAIN_MESSAGE,
                                        null,
                                        options,
                                        options[1]);
                                // Only the first button counts as OK. Cancel and closing the
                                // window, which returns CLOSED_OPTION, both give an empty string,
                                // so an empty password and a cancel look the same to the caller.
                                if (option == 0) {
                                    return new String(pass.getPassword());
                                } else {
                                    return "";
                                }
                            } catch (Exception ex) {
                                throw new JCEHardwareException(ex);
                            }
                        }
                    });
        } catch (Throwable ex) {
            lastError = "Cannot create password dialog. Exception message: " + ex.getMessage() + ".";
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Создание сообщения Vista из файлов и сохранение его в указанную директорию
     * @return путь к созданному файлу сообщения
     */
    public String createVistaMessage(String reader, String filePaths, String directoryToSave,
            String senderSignObjectName, String senderExchObjectName,
            String pass, String recipientsExchCertificates,
            byte priority, String title) {
        try {
            lastError = "";

            final String readerLocal = (reader != null && reader.equals(NULL_AS_STRING)) ? null : reader;

            // File paths come as one string joined by COLUMN_SEPARATOR. For example,
            // "a.txt|col|b.txt" gives two paths. An empty or missing value leaves the list null.
            filePaths = (filePaths != null && filePaths.equals(NULL_AS_STRING)) ? null : filePaths;
            List<String> filePathsList = null;
            if (filePaths != null && filePaths.trim().length() > 0) {
                String[] filePathsArray = filePaths.split(IN_COLUMN_SEPARATOR);
                filePathsList = Arrays.asList(filePathsArray);
            }
            final List<String> filePathsListLocal = filePathsList;

            final String directoryToSaveLocal = (directoryToSave != null && directoryToSave.equals(NULL_AS_STRING)) ? null : directoryToSave;

            final String senderSignObjectNameLocal = (senderSignObjectName != null && senderSignObjectName.equals(NULL_AS_STRING)) ? null : senderSignObjectName;
            final String senderExchObjectNameLocal = (senderExchObjectName != null && senderExchObjectName.equals(NULL_AS_STRING)) ? null : senderExchObjectName;
            final String passLocal = (pass != null && pass.equals(NULL_AS_STRING)) ? null : pass;

            // Recipient certificates are Base64 texts joined the same way as the paths. This
            // argument does not get the "null"-text conversion.
            List<String> recipientsExchCertsList = null;
            if (recipientsExchCertificates != null && recipientsExchCertificates.trim().length() > 0) {
                String[] recipientsExchCertificatesArray = recipientsExchCertificates.split(IN_COLUMN_SEPARATOR);
                recipientsExchCertsList = Arrays.asList(recipientsExchCertificatesArray);
            }
            final List<String> recipientsExchCertsListLocal = recipientsExchCertsList;

            final byte priorityLocal = priority;
            final String titleLocal = (title != null && title.equals(NULL_AS_STRING)) ? null : title;

            return AccessController.doPrivileged(
                    new PrivilegedAction<String>() {
                        public String run() {
                            try {
                                Map<String, String> params = new TreeMap<String, String>();
                                params.put("reader", readerLocal);
                                // The device algorithm is fixed to gost regardless of the reader,
                                // since the message is built only with gost keys.
                                params.put("algorithm", "gost");

                                CryptoObject cryptoObject = CryptoObject.getInstance(params);

                                List<X509Certificate> x509recipientExchCertList = new ArrayList<X509Certificate>();
                                // Each recipient certificate goes through getCertificateBlob and
                                // the X.509 parser. The parsed list is handed to VistaMessage.
                                for (String recipientExchCert : recipientsExchCertsListLocal) {
                                    byte[] certBytes = UtilCM.getCertificateBlob(Base64.decode(recipientExchCert));
                                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                                    X509Certificate x509recipientExchCert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certBytes));

                                    x509recipientExchCertList.add(x509recipientExchCert);
                                }
                                // The message is set up with its title, priority, recipients and
                                // the sender's exchange key name and password before any files are
                                // added.
                                VistaMessage vistaMessage = new VistaMessage(titleLocal, priorityLocal, x509recipientExchCertList,
                                        cryptoObject, senderExchObjectNameLocal, passLocal);

                                FileHelper fileHelper = new FileHelper();
                                // Only the base file name goes into the message. For example,
                                // "/tmp/in/report.pdf" is stored as "report.pdf" with that file's
                                // bytes.
                                for (String filePath : filePathsListLocal) {
                                    File file = new File(filePath);
                                    byte[] fileData = fileHelper.loadData(filePath);
                                    vistaMessage.addVistaFile(file.getName(), fileData);
                                }

                                // The sender's signing and exchange key names are both passed
                                // here. The returned bytes are the complete message written below.
                                byte[] message = vistaMessage.generateVistaMessage(cryptoObject,
                                        senderSignObjectNameLocal, senderExchObjectNameLocal, passLocal);

                                // The output path is the directory, the platform separator, the
                                // message reference and ".cms". For example, directory "/out" and
                                // reference R give "/out/R.cms" on Unix.
                                String vistaMessageFilePath = String.format("%s%s%s.cms", directoryToSaveLocal, File.separator, vistaMessage.getReference());
                                fileHelper.saveData(message, vistaMessageFilePath);

                                return vistaMessageFilePath;
                            } catch (Exception ex) {
                                throw new JCEHardwareException(ex);
                            }
                        }
                    });
        } catch (Throwable ex) {
            lastError = "Cannot create Vista message. Exception message: " + ex.getMessage() + ".";
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Разбор сообщения Vista
     * informationType 0 - сведения о сообщении, 2 - проверка подписи и сохранение файлов в директорию
     * @return
     */
    public String parseVistaMessage(String reader,
            int informationType, String filePath, String directoryToSave,
            String pass,
            String senderSignCertificate, String senderExchCertificate) {
        try {
            lastError = "";

            final String readerLocal = (reader != null && reader.equals(NULL_AS_STRING)) ? null : reader;
            final int informationTypeLocal = informationType;
            final String filePathLocal = (filePath != null && filePath.equals(NULL_AS_STRING)) ? null : filePath;
            final String directoryToSaveLocal = (directoryToSave != null && directoryToSave.equals(NULL_AS_STRING)) ? null : directoryToSave;
            final String passLocal = (pass != null && pass.equals(NULL_AS_STRING)) ? null : pass;
            final String senderSignCertificateLocal = (senderSignCertificate != null && senderSignCertificate.equals(NULL_AS_STRING)) ? null : senderSignCertificate;
            final String senderExchCertificateLocal = (senderExchCertificate != null && senderExchCertificate.equals(NULL_AS_STRING)) ? null : senderExchCertificate;

            return AccessController.doPrivileged(
                    new PrivilegedAction<String>() {
                        public String run() {
                            try {
                                // The whole message file is loaded and parsed before the
                                // informationType switch, so a bad file fails for both modes.
                                byte[] fileData = fileHelper.loadData(filePathLocal);
                                VistaMessage vistaMessage = new VistaMessage(fileData);

                                StringBuilder stringBuilder = new StringBuilder();
                                switch (informationTypeLocal) {
                                case 0: {
                                    // Mode 0 returns descriptive columns: title, archive type
                                    // bits, signer name, signer serial, exchange sender name and
                                    // serial, recipient names, recipient serials, file count and
                                    // file names. The lists inside a column are joined by
                                    // ROW_SEPARATOR.
                                    stringBuilder.append(vistaMessage.getTitleMessage()).append(COLUMN_SEPARATOR);

                                    // The archive type is printed in binary, left-padded with
                                    // zeros to six characters. For example, type 5 gives "101",
                                    // padded to "000101".
                                    String binaryString = Integer.toBinaryString(vistaMessage.getArchType());
                                    byte requiredLength = 6;
                                    char[] zeroArray = new char[requiredLength - binaryString.length()];
                                    Arrays.fill(zeroArray, '0');
                                    stringBuilder.append(new String(zeroArray));
                                    stringBuilder.append(binaryString).append(COLUMN_SEPARATOR);

                                    stringBuilder.append(vistaMessage.getSignSenderName()).append(COLUMN_SEPARATOR);

                                    SignerInformation signerInformation = vistaMessage.getSignerInfo();
                                    // The signer's serial number bytes from its SID are printed as
                                    // hex.
                                    stringBuilder.append(UtilCM.array2hex(signerInformation.getSID().getSerialNumber().toByteArray())).append(COLUMN_SEPARATOR);

                                    stringBuilder.append(vistaMessage.getEnvelopedData().getExchSenderName()).append(COLUMN_SEPARATOR);
                                    stringBuilder.append(UtilCM.array2hex(vistaMessage.getEnvelopedData().getExchSenderSn())).append(COLUMN_SEPARATOR);

                                    // Recipient names and serial numbers are output in the same
                                    // index order, so the i-th entries in the two columns describe
                                    // the same recipient.
                                    List<X509Name> names = vistaMessage.getEnvelopedData().getRecipientsNames();
                                    for (int i = 0; i < names.size(); i++) {
                                        stringBuilder.append(names.get(i));
                                        if (i + 1 < names.size()) {
                                            stringBuilder.append(ROW_SEPARATOR);
                                        }
                                    }
                                    stringBuilder.append(COLUMN_SEPARATOR);
                                    List<BigInteger> serialNumbers = vistaMessage.getEnvelopedData().getRecipientsSerialNumbers();
                                    for (int i = 0; i < serialNumbers.size(); i++) {
                                        stringBuilder.append(UtilCM.array2hex(serialNumbers.get(i).toByteArray()));
                                        if (i + 1 < serialNumbers.size()) {
                                            stringBuilder.append(ROW_SEPARATOR);
                                        }
                                    }
                                    stringBuilder.append(COLUMN_SEPARATOR);
                                    // The file count comes before the names, so a reader can split
                                    // the last column knowing how many names to expect.
                                    int fCount = vistaMessage.getVistaFileCount();
                                    stringBuilder.append(fCount).append(COLUMN_SEPARATOR);
                                    for (int i = 0; i < fCount; i++) {
                                        stringBuilder.append(vistaMessage.getVistaFileName(i));
                                        if (i + 1 < fCount) {
                                            stringBuilder.append(ROW_SEPARATOR);
                                        }
                                    }
                                }
                                break;
                                case 2: {
                                    // Mode 2 opens the gost device for decryption, checks the
                                    // signature if there is one, and writes every file into
                                    // directoryToSave. The result lists the signature outcome, the
                                    // file count and the saved paths.
                                    Map<String, String> params = new TreeMap<String, String>();
                                    params.put("reader", readerLocal);
                                    params.put("algorithm", "gost");

                                    CryptoObject cryptoObject = CryptoObject.getInstance(params);

                                    CertificateFactory cf = CertificateFactory.getInstance("X.509");

                                    // тип 2 - подписанное сообщение
                                    if (vistaMessage.isMessageType(VistaMessage.SIGNED)) {
                                        // A signed message requires the sender's signing
                                        // certificate. The first column is then "true" or "false"
                                        // from verifySign. Unsigned messages give "none".
                                        if (senderSignCertificateLocal == null) {
                                            throw new RuntimeCryptoException("Certificate for signature must be passed");
                                        }
                                        byte[] senderSignCertBytes = UtilCM.getCertificateBlob(Base64.decode(senderSignCertificateLocal));
                                        X509Certificate x509signCert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(senderSignCertBytes));
                                        boolean result = vistaMessage.verifySign(x509signCert);
                                        stringBuilder.append(result).append(COLUMN_SEPARATOR);
                                    } else {
                                        stringBuilder.append("none").append(COLUMN_SEPARATOR);
                                    }

                                    stringBuilder.append(vistaMessage.getVistaFileCount()).append(COLUMN_SEPARATOR);
                                    X509Certificate x509exchCert = null;
                                    // тип 1 - зашифрованное сообщение
                                    if (vistaMessage.isMessageType(VistaMessage.ENCRYPTED)) {
                                        // An encrypted message requires the sender's exchange
                                        // certificate, which getDecryptedFile needs for each file.
                                        if (senderExchCertificateLocal == null) {
                                            throw new RuntimeCryptoException("Certificate for keyexchange must be passed");
                                        }
                                        byte[] senderExchCertBytes = UtilCM.getCertificateBlob(Base64.decode(senderExchCertificateLocal));
                                        cf = CertificateFactory.getInstance("X.509");
                                        x509exchCert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(senderExchCertBytes));
                                    }

                                    FileHelper fileHelper = new FileHelper();
                                    for (int i = 0; i < vistaMessage.getVistaFileCount(); i++) {
                                        byte[] data = null;
                                        // Encrypted files are decrypted with the device, password
                                        // and sender exchange certificate. Otherwise the stored
                                        // file bytes are used unchanged.
                                        if (vistaMessage.isMessageType(VistaMessage.ENCRYPTED)) {
                                            data = vistaMessage.getDecryptedFile(cryptoObject, passLocal, x509exchCert, i);
                                        } else {
                                            data = vistaMessage.getFile(i);
                                        }
                                        // The output path joins the directory with the file name
                                        // stored in the message. Example: directory "/out" with
                                        // name "a.txt" gives "/out/a.txt", while "../x" gives
                                        // "/out/../x", which the check below rejects.
                                        String path = String.format("%s%s%s", directoryToSaveLocal, File.separator, vistaMessage.getVistaFileName(i));
                                        File directoryFile = new File(String.format("%s%s", directoryToSaveLocal, File.separator));
                                        // Each file is checked just before it is written. Files
                                        // earlier in the message are already saved when a later
                                        // name is rejected, and the call then returns null.
                                        if (!isInsideDirectory(directoryFile, new File(path))) {
                                            throw new RuntimeCryptoException("File name '" + vistaMessage.getVistaFileName(i) + "' points outside of directory '" + directoryToSaveLocal + "'");
                                        }
                                        // Saved paths are joined by ROW_SEPARATOR in message
                                        // order, with no separator after the last.
                                        stringBuilder.append(path);
                                        if (i + 1 < vistaMessage.getVistaFileCount()) {
                                            stringBuilder.append(ROW_SEPARATOR);
                                        }
                                        fileHelper.saveData(data, path);
                                    }

                                }
                                break;
                                default:
                                    // Only modes 0 and 2 are handled. Any other value returns null
                                    // with this text in lastError.
                                    throw new RuntimeCryptoException(String.format("Unknown information type: '%d'", informationTypeLocal));
                                }

                                return stringBuilder.toString();
                            } catch (Exception ex) {
                                throw new JCEHardwareException(ex);
                            }
                        }
                    });
        } catch (Throwable ex) {
            lastError = "Cannot parse Vista message. Exception message: " + ex.getMessage() + ".";
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Проверяет, что файл находится внутри указанной директории
     * @param directory
     * @param file
     * @return
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        // Both paths are made canonical first, so ".." parts and symbolic links are resolved
        // before comparing. Walking up from the file's parent then finds base only if the file
        // lies somewhere below it. Example: base /out and file /out/sub/a resolve to parent
        // /out/sub and then /out, which matches. /out/../etc/a resolves to /etc and then /, which
        // never matches.
        File base = directory.getCanonicalFile();
        File current = file.getCanonicalFile().getParentFile();
        while (current != null) {
            if (current.equals(base)) {
                return true;
            }
            current = current.getParentFile();
        }
        return false;
    }

    /**
     * Преобразование данных из Base64 в шестнадцатеричную строку
     * @param binInBase64
     * @return
     */
    public String binToHex(String binInBase64) {
        try {
            lastError = "";
            binInBase64 = (binInBase64 != null && binInBase64.equals(NULL_AS_STRING)) ? null : binInBase64;
            // Unlike most methods, a missing input is rejected explicitly with its own message.
            if (binInBase64 == null) {
                throw new JCEHardwareException("binInBase64 cannot be null");
            }

            // The decoded bytes are printed as hex by UtilCM.array2hex. An empty input gives
            // whatever that helper returns for zero bytes.
            byte[] bin = Base64.decode(binInBase64);

            return UtilCM.array2hex(bin);
        } catch (Throwable ex) {
            lastError = "Cannot convert bin to hex. Exception message: " + ex.getMessage() + ".";
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Разворот порядка байт в каждой половине данных (в Base64), длина данных должна быть четной
     * @param binInBase64
     * @return
     */
    public String invertParts(String binInBase64) {
        try {
            lastError = "";
            binInBase64 = (binInBase64 != null && binInBase64.equals(NULL_AS_STRING)) ? null : binInBase64;
            if (binInBase64 == null) {
                throw new JCEHardwareException("binInBase64 cannot be null");
            }

            byte[] bin = Base64.decode(binInBase64);

            // The even-length check guarantees two halves of equal size. For example, 64 bytes
            // split into two 32-byte parts, while 63 bytes are rejected.
            if (bin.length % 2 != 0) {
                throw new RuntimeException("Bad binInBase64 length");
            }
            // Uses the same reverseParts call with offset 0 that getObjects and generateKeyPair
            // apply to public keys. Script can use it to move key bytes between the two byte
            // orders.
            byte[] invertedParts = UtilCM.reverseParts(bin, 0);
            return new String(Base64.encode(invertedParts));
        } catch (Throwable ex) {
            lastError = "Cannot invert parts. Exception message: " + ex.getMessage() + ".";
            ex.printStackTrace();
            return null;
        }
    }
}
