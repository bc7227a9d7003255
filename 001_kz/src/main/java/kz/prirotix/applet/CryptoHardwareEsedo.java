/*
 * Signs data with a key held on a hardware device and returns the result as a Base64-encoded
 * CMS/PKCS#7 signature. The data to sign comes from one of two places. It can be Base64 text that
 * a caller appends piece by piece to an internal buffer, or Base64 text downloaded over HTTP(S).
 * createPkcs7 picks the algorithm from the device list, parses the client time and passes the work
 * to createEsedoPkcs7. That method finds the named key, builds the signed attributes and runs the
 * CMS generator inside a privileged block. The buffer path needs the call order createBuff, then
 * addBuff any number of times, then createPKCS7FromBuffer, which sets the shared isBuff flag for
 * one signing call. Public methods do not throw on failure: they return an empty string, null or
 * false and store the reason in lastError, which getLastError returns.
 */
package kz.prirotix.applet;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.PrivilegedAction;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JApplet;

import kz.prilano.hardware.applet.CryptoApplet;
import kz.prilano.hardware.asn1.ASN1EncodableVector;
import kz.prilano.hardware.asn1.DERGeneralizedTime;
import kz.prilano.hardware.asn1.DERObjectIdentifier;
import kz.prilano.hardware.asn1.DEROctetString;
import kz.prilano.hardware.asn1.DERPrintableString;
import kz.prilano.hardware.asn1.DERSet;
import kz.prilano.hardware.asn1.DERUTF8String;
import kz.prilano.hardware.asn1.cms.Attribute;
import kz.prilano.hardware.asn1.cms.AttributeTable;
import kz.prilano.hardware.asn1.x509.X509Name;
import kz.prilano.hardware.cms.CMSProcessable;
import kz.prilano.hardware.cms.CMSProcessableByteArray;
import kz.prilano.hardware.cms.CMSSignedData;
import kz.prilano.hardware.cms.CMSSignedDataGenerator;
import kz.prilano.hardware.core.archive.GzipArchiver;
import kz.prilano.hardware.crypto.DeviceList;
import kz.prilano.hardware.crypto.GOST3411Digest;
import kz.prilano.hardware.crypto.RuntimeCryptoException;
import kz.prilano.hardware.crypto.params.DeviceParameter;
import kz.prilano.hardware.jce.CryptoObject;
import kz.prilano.hardware.jce.JCEKeyPair;
import kz.prilano.hardware.jce.JCESignature;
import kz.prilano.hardware.jce.exception.JCEHardwareException;
import kz.prilano.hardware.util.UtilCM;
import kz.prilano.hardware.util.encoders.Base64;

/**
 * Instance state is shared by all calls. lastError is overwritten by each failing call. sBuff and
 * isBuff connect the buffer methods to the signing path. oCryptoApplet stays null until init runs.
 */
public class CryptoHardwareEsedo extends JApplet {

    private String lastError = "";//Информация об ошибке для возврата клиенту
    /**
     * Created in init, and checkPassword and getReaders delegate to it. If init has not run, their
     * calls fail and the failure is reported through lastError.
     */
    private CryptoApplet oCryptoApplet = null;

    @Override
    public void init() {
        System.out.println("Applet loading...");
        oCryptoApplet = new CryptoApplet();
        System.out.println("Applet loaded");
    }

    /**
     * Only logs two messages. It does not recreate oCryptoApplet, reset the buffer or clear
     * lastError.
     */
    public void reInit() {
        System.out.println("Applet reloading...");
        System.out.println("Applet reloaded");
    }

    /**
     * Holds Base64 text between createBuff and createPKCS7FromBuffer. It stays null until
     * createBuff is first called, so addBuff and createPKCS7FromBuffer need that call to happen
     * first.
     */
    private StringBuffer sBuff = null;
    private boolean isBuff = false;//createPkcs7 подписывает содержимое буфера (в Base64), а не загружает его по URL

    /**
     * Starts a fresh buffer and discards any text appended earlier. It always returns true.
     */
    public boolean createBuff() {
        sBuff = new StringBuffer();
        System.out.println("Buffer create.");
        return true;
    }

    public boolean addBuff(String buff) {
        sBuff.append(buff);
        // The first logged figure is the piece's byte count in the platform charset, and the total
        // is a character count. For Base64 text the two units are the same.
        System.out.println("add:" + buff.getBytes().length + "B; Total:" + sBuff.length() + "B;");

        buff = null;
        return true;
    }

    public String createPKCS7FromBuffer(final String reader, final boolean attached, final String objectName, final String pass, final String signFileNames, String ocspResponse, final String currentTime) {
        // The whole buffer becomes the data argument, and the buffer is emptied before signing.
        // Text appended for one signature is therefore never reused by the next.
        final String data = sBuff.toString();
        sBuff = new StringBuffer();
        // createEsedoPkcs7 reads this flag to decide whether data is Base64 content or a URL. It
        // is lowered in finally, so it is reset even when signing throws.
        isBuff = true;
        try {
            return createPkcs7(reader, data, attached, objectName, pass, signFileNames, ocspResponse, currentTime);
        } finally {
            isBuff = false;
        }
    }

    /**
     * Создает ЭЦП(электронно цифровую подпись) для переданных данных. </br>
     *
     * @param reader Устройство для проведения операции подписания.
     * @param data Url по которому загружается информация для подписания (из createPKCS7FromBuffer - само содержимое буфера в Base64).
     * @param attached Включать ли в результирующую подпись источник подписи.
     * @param objectName Имя ключа на устройстве, которым выполняется подпись.
     * @param pass Пароль для контейнера электронно цифровой подписи на устройстве.
     * @param signFileNames Имя файла или файлов из которых создана подпись, может
     * отсутствовать.
     * @param ocspResponse Данные от центра сертификации, удостоверяющие что
     * сертификат не отозван (в Base64).
     * @param currentTime Время на клиенте в формате "yyyy-MM-dd HH:mm"
     * @return Информация с электронно цифровой подписью.
     */
    public String createPkcs7(String reader, String data, boolean attached, String objectName, String pass, String signFileNames, String ocspResponse, String currentTime) {
        final String tmpreader = reader;
        final String tmpdata = data;
        final boolean tmpattached = attached;
        final String tmpobjectName = objectName;
        final String tmppass = pass;
        final String tmpsignFileNames = signFileNames;
        final String tmpocspResponse = ocspResponse;
        final String tmpcurrentTime = currentTime;
        try {
            // Cleared on each call so that an error left from an earlier call is not reported for
            // this one. Every failure path below writes a new message.
            lastError = "";
            // Stays the default when no reader is given, when no listed device has this reader
            // name, or when the matching device reports neither GOST nor RSA.
            String algorithm = "gost";

            // The literal text "null" is treated like a missing reader. Device lookup is then
            // skipped and GOST is kept.
            final String readerLocal = (tmpreader == null || tmpreader.equals("null")) ? null : tmpreader;

            // The label lets the loop leave the whole try block at the first device whose reader
            // name matches. Later devices with the same name are never examined.
            deretmineAlg:
            try {
                if (readerLocal != null) {
                    // Device listing runs under doPrivileged, so it uses the applet's own
                    // permissions. Failures are wrapped in JCEHardwareException, which must be
                    // unchecked because PrivilegedAction.run declares no checked exceptions.
                    List deviceList = (List) AccessController.doPrivileged(new PrivilegedAction() {
                        public List<DeviceParameter> run() {
                            try {
                                return DeviceList.listOfDevices("");
                            } catch (Exception e) {
                                throw new JCEHardwareException(e);
                            }
                        }
                    });

                    if (deviceList != null) {
                        for (Object devParam : deviceList) {
                            if (((DeviceParameter) devParam).getReaderName().equals(tmpreader)) {
                                // GOST is tested first, so a device that reports both GOST and RSA
                                // signs with GOST.
                                if (((DeviceParameter) devParam).isGost()) {
                                    algorithm = "gost";
                                } else if (((DeviceParameter) devParam).isRsa()) {
                                    algorithm = "rsa";
                                }
                                break deretmineAlg;
                            }
                        }
                    }
                }

            } catch (Throwable e) {
                // A failure while listing devices ends the call with an empty string. Failures
                // inside createEsedoPkcs7 return null instead.
                lastError = "Cannot create PKCS#7. Exception message: " + e.getMessage() + ".";
                e.printStackTrace();
                return "";
            }
            // The client time must match yyyy-MM-dd HH:mm. A ParseException is caught below and
            // gives an empty return. The OCSP response is decoded from Base64 here, and a null
            // response stays null.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            // The original reader string is passed on, not readerLocal. createEsedoPkcs7 repeats
            // the same "null" normalisation itself.
            return createEsedoPkcs7(tmpreader, tmpdata, tmpattached, tmpobjectName, tmppass, algorithm, tmpsignFileNames, tmpocspResponse == null ? null : Base64.decode(tmpocspResponse), sdf.parse(tmpcurrentTime));
        } catch (ParseException ex) {
            lastError = "" + CryptoHardwareEsedo.class.getName() + ": " + ex.getMessage() + ".";
            ex.printStackTrace();
            return "";
        }

    }

    /**
     * Создает ЭЦП(электронно цифровую подпись) для переданных данных.</br>
     *
     * @param reader Устройство для проведения операции подписания.
     * @param data Url по которому загружается информация для подписания (из createPKCS7FromBuffer - само содержимое буфера в Base64).
     * @param attached Включать ли в результирующую подпись источник подписи.
     * @param objectName Имя ключа на устройстве, которым выполняется подпись.
     * @param pass Пароль для контейнера электронно цифровой подписи на устройстве.
     * @param algorithm Алгоритм подписи: "gost", "rsa".
     * @param signFileNames Имя файла или файлов из которых создана подпись, может
     * отсутствовать.
     * @param ocspResponse Данные от центра сертификации, удостоверяющие что
     * сертификат не отозван.
     * @param currentTime Время подписи
     * @return Информация с электронно цифровой подписью.
     */
    private String createEsedoPkcs7(String reader, String data, boolean attached, String objectName, String pass, String algorithm, String signFileNames, byte[] ocspResponse, Date currentTime) {
        try {
            final String readerLocal = (reader == null || reader.equals("null")) ? null : reader;
            final String passLocal = pass;

            final String dataUrl = data;
            // isBuff decides what data means: Base64 text to decode directly, or a URL whose body
            // downloadUrl fetches and decodes. downloadUrl reports failure as an empty array, not
            // as an exception.
            final byte[] dataLocal = isBuff ? Base64.decode(dataUrl) : (byte[]) AccessController.doPrivileged(new PrivilegedAction() {
                public byte[] run() {
                    return downloadUrl(dataUrl);
                }
            });
            // Empty data from either source is turned into an exception so that it reaches the
            // final catch. There lastError becomes "Cannot create PKCS#7. Exception message: data
            // empty.", which replaces any more specific message downloadUrl had stored.
            if (dataLocal.length == 0) {
                throw new NullPointerException("data empty");
            }

            final boolean attachedLocal = attached;
            final String objectNameLocal = objectName;
            final String signFileNamesLocal = signFileNames;
            final byte[] ocspResponseLocal = ocspResponse;
            final Date currentTimeLocal = currentTime;

            // Only "gost" and "rsa" get past this check. Both the digest choice and the hash below
            // branch on these two values alone.
            if (!algorithm.equals("gost") && !algorithm.equals("rsa")) {
                throw new JCEHardwareException("Unknown algorithm: " + algorithm);
            }
            final String algorithmLocal = algorithm;
            // All device access and signing run inside one privileged action. Exceptions inside it
            // are rethrown wrapped, so the outer catch turns them into a null return with
            // lastError set.
            final byte[] pkcs7 = (byte[]) AccessController.doPrivileged(new PrivilegedAction() {
                public byte[] run() {
                    try {
                        // CryptoObject is configured from the reader and algorithm entries of this
                        // map. A null reader is put into the map as it is.
                        Map params = new TreeMap();
                        params.put("reader", readerLocal);
                        params.put("algorithm", algorithmLocal);
                        CMSProcessable content = new CMSProcessableByteArray(dataLocal);
                        CryptoObject cryptoObject = CryptoObject.getInstance(params);
                        // Keys are listed using the container password. The first key pair whose
                        // private key name equals objectName is used, and returning from inside
                        // the loop ends the search at that match.
                        Enumeration keyPairs = cryptoObject.getKeyList(passLocal);
                        if (keyPairs != null) {
                            System.out.println("while Start");
                            while (keyPairs.hasMoreElements()) {
                                System.out.println("while next");
                                JCEKeyPair keyPair = (JCEKeyPair) keyPairs.nextElement();
                                System.out.println(keyPair.getPrivateKey().getName() + "=" + objectNameLocal);
                                if (keyPair.getPrivateKey().getName().equals(objectNameLocal)) {
                                    System.out.println("==");
                                    // A matching key without a certificate blob is a hard failure.
                                    // The search does not move on to later keys with the same
                                    // name.
                                    if (keyPair.getCertBlob() == null) {
                                        throw new RuntimeCryptoException("Object '" + objectNameLocal + "' have not a certificate");
                                    }
                                    JCESignature signature = new JCESignature(cryptoObject, keyPair.getPrivateKey());
                                    CMSSignedDataGenerator gen = new CMSSignedDataGenerator();

                                    //Attributes********************************************************************
                                    ASN1EncodableVector attr = new ASN1EncodableVector();

                                    byte[] certBodyBytes = keyPair.getCertBlob();
                                    // If UtilCM does not recognise the blob as a certificate, the
                                    // blob is treated as gzip-compressed and unpacked before being
                                    // parsed as X.509.
                                    if (UtilCM.getCertificateBlob(certBodyBytes) == null) {
                                        GzipArchiver gzipArchiver = new GzipArchiver();
                                        certBodyBytes = gzipArchiver.ungzip(certBodyBytes);
                                    }
                                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                                    X509Certificate x509certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certBodyBytes));
                                    // Встраиваем сертификт
                                    List certList = new LinkedList();
                                    // This single signer certificate is the only certificate
                                    // placed in the store handed to the generator.
                                    certList.add(x509certificate);

                                    // Создаем CertStore из имеющихся сертификатов
                                    CertStore certStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList));

                                    // Добавляем сертификаты в генератор CMS
                                    gen.addCertificatesAndCRLs(certStore);

                                    // The digest OID declared to the generator must agree with the
                                    // hash computed below: GOST 3411 for gost and SHA-1 for rsa.
                                    String generatorDigest = null;
                                    if (algorithmLocal.equals("gost")) {//ГОСТ
                                        generatorDigest = CMSSignedDataGenerator.DIGEST_GOST3411G;
                                    } else {//RSA
                                        generatorDigest = CMSSignedDataGenerator.DIGEST_SHA1;
                                    }

                                    // The 32-byte array is filled only on the GOST path. On the
                                    // RSA path it is replaced by the 20-byte SHA-1 result. The
                                    // hash covers the raw decoded data and becomes the
                                    // message-digest attribute.
                                    byte[] hash = new byte[32];//32 байта дайджеста ГОСТ
                                    byte[] buffer = dataLocal;
                                    if (algorithmLocal.equals("gost")) {//ГОСТ
                                        GOST3411Digest digest = new GOST3411Digest();
                                        digest.update(buffer, 0, buffer.length);
                                        digest.doFinal(hash, 0);
                                    } else {//RSA: SHA-1, как объявлено в generatorDigest
                                        hash = MessageDigest.getInstance("SHA-1").digest(buffer);
                                    }
                                    // Only drops this local alias. dataLocal still holds the bytes
                                    // that the generator signs as content.
                                    buffer = null;

                                    // Дайджест данных
                                    attr.add(new Attribute(new DERObjectIdentifier("1.2.840.113549.1.9.4"), // id-messageDigest
                                            new DERSet(new DEROctetString(hash))));

                                    // Названия подписанных файлов
                                    if (signFileNamesLocal != null) {
                                        attr.add(new Attribute(
                                                new DERObjectIdentifier("1.2.840.113549.1.9.77"), // ESEDO ext
                                                new DERSet(new DERUTF8String(signFileNamesLocal))));
                                    }

                                    // Ответка от OCSP
                                    if (ocspResponseLocal != null) {
                                        attr.add(new Attribute(new DERObjectIdentifier("1.3.6.1.5.5.7.48.1.1"),
                                                new DERSet(new DEROctetString(ocspResponseLocal))));
                                    }

                                    // Информация о владельце сертификата
                                    attr.add(new Attribute(new DERObjectIdentifier("1.3.6.1.4.1.6801.2.8"),
                                            new DERSet(new X509Name(x509certificate.getSubjectDN().getName()))));

                                    //Тип содержимого
                                    attr.add(new Attribute(new DERObjectIdentifier("1.2.840.113549.1.9.3"), // id-contentType
                                            new DERSet(new DERObjectIdentifier("1.3.6.1.4.1.6801.11.1.9")))); // ESEDO ext

                                    //Дата время подписи
                                    attr.add(new Attribute(new DERObjectIdentifier("1.2.840.113549.1.9.5"), // id-signingTime
                                            new DERSet(new DERGeneralizedTime(currentTimeLocal))));

                                    // The description value is the text bytes followed by one zero
                                    // byte. For "ESEDO", descr has 6 bytes: 5 are copied and the
                                    // last stays 0.
                                    String descStr = "ESEDO";
                                    byte[] descr = new byte[descStr.length() + 1];
                                    System.arraycopy(descStr.getBytes(), 0, descr, 0, descStr.length());
                                    attr.add(new Attribute(new DERObjectIdentifier("1.2.840.113549.1.9.13"), //id-description
                                            new DERSet(new DERPrintableString(descr))));

                                    // Collects every attribute built above: the message digest,
                                    // the optional file names and OCSP response, the subject name,
                                    // the content type, the signing time and the description.
                                    AttributeTable attributeTable = new AttributeTable(attr);
                                    //******************************************************************************
                                    gen.addSigner(keyPair.getPrivateKey(), x509certificate, generatorDigest, attributeTable, null);
                                    // attached decides whether the data itself is embedded in the
                                    // result. The signature is produced through the device-backed
                                    // JCESignature bound to the chosen private key.
                                    CMSSignedData signedData = gen.generate(content, attachedLocal, signature);

                                    return signedData.getEncoded();
                                }
                            }
                        }
                        // Reached when the key list is null or no key name matches objectName. The
                        // message names the object that was looked for.
                        throw new RuntimeCryptoException("Device have not any keys. Object '" + objectNameLocal + "' was not found");
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Every failure, including the not-found case above, leaves run() wrapped
                        // in JCEHardwareException and ends up in the outer catch.
                        throw new JCEHardwareException(e);
                    }
                }
            });
            // The encoded CMS structure is returned as Base64 text, built from the encoder's byte
            // output using the platform charset.
            return new String(Base64.encode(pkcs7));
        } catch (Throwable e) {
            // Catches Throwable, so failures from decoding, downloading, the device or the
            // generator all end here with null and lastError set.
            lastError = "Cannot create PKCS#7. Exception message: " + e.getMessage() + ".";
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Загружает информацию по URL
     *
     * @param sUrl URL для загрузки информации
     * @return Декодированная из Base64 информация в виде последовательности
     * байтов, пустой массив при ошибке
     */
    private byte[] downloadUrl(String sUrl) {
        System.out.println("Start downloadUrl");
        // Only http and https URLs are fetched. Any other scheme, such as a local file path, is
        // refused: lastError is set and an empty array is returned.
        if (sUrl != null && !sUrl.startsWith("http://") && !sUrl.startsWith("https://")) {//только адреса http(s), не локальные файлы
            lastError = "" + CryptoHardwareEsedo.class.getName() + ": Unsupported protocol: " + sUrl + ".";
            System.out.println("Fail downloadUrl");
            return new byte[0];
        }
        // try-with-resources closes the stream on both success and failure.
        try (InputStream in = new BufferedInputStream(new URL(sUrl).openStream())) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n = 0;
            int iCount = 0;
            while (-1 != (n = in.read(buf))) {
                out.write(buf, 0, n);
                iCount += 1024;
                System.out.println("download " + iCount + "B");
            }
            out.close();
            System.out.println("End downloadUrl " + iCount / 1024 + "KB");
            // The response body must be Base64 text. It is decoded here so that callers receive
            // raw bytes.
            return Base64.decode(out.toByteArray());
        } catch (MalformedURLException ex) {
            // Both failure kinds record the message in lastError, log it, and fall through to the
            // empty-array return below.
            lastError = "" + CryptoHardwareEsedo.class.getName() + ": " + ex.getMessage() + ".";
            ex.printStackTrace();
            Logger.getLogger(CryptoHardwareEsedo.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            lastError = "" + CryptoHardwareEsedo.class.getName() + ": " + ex.getMessage() + ".";
            ex.printStackTrace();
            Logger.getLogger(CryptoHardwareEsedo.class.getName()).log(Level.SEVERE, null, ex);
        }
        System.out.println("Fail downloadUrl");
        // An empty array is the only failure signal, so callers check its length.
        return new byte[0];
    }

    /**
     * Возвращает сообщение об ошибке.
     *
     * @return Return message about error
     */
    public String getLastError() {
        return lastError;
    }

    /**
     * Проверяет корректность переданного пароля
     *
     * @param reader имя устройства
     * @param pasw пароль
     * @param algorithm алгоритм
     * @return Возвращает информацию о правильности пароля.
     */
    public boolean checkPassword(String reader, String pasw, String algorithm) {
        try {
            // Any exception from the delegate becomes false with lastError set, including a
            // NullPointerException when init has not run. A caller must check getLastError to tell
            // a wrong password from a failure.
            return oCryptoApplet.checkPassword(reader, pasw, algorithm);
        } catch (Exception ex) {
            lastError = "" + CryptoHardwareEsedo.class.getName() + ": " + ex.getMessage() + ".";
            ex.printStackTrace();
            Logger.getLogger(CryptoHardwareEsedo.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    /**
     * Возвращает список всех доступных в системе устройств.
     *
     * @return Список всех доступных в системе устройств.
     */
    public String getReaders() {
        try {
            // Failures return an empty string and record the exception message in lastError.
            return oCryptoApplet.getReaders();
        } catch (Exception ex) {
            lastError = "" + CryptoHardwareEsedo.class.getName() + ": " + ex.getMessage() + ".";
            ex.printStackTrace();
            Logger.getLogger(CryptoHardwareEsedo.class.getName()).log(Level.SEVERE, null, ex);
        }
        return "";
    }

    public String download_test(String url) {
        final String dataUrl = url;
        // Downloads through the same privileged downloadUrl path as signing, ignoring isBuff. The
        // decoded bytes are returned as text in the platform charset.
        final byte[] dataLocal = (byte[]) AccessController.doPrivileged(new PrivilegedAction() {
            public byte[] run() {
                return downloadUrl(dataUrl);
            }
        });
        System.out.println("data=" + dataLocal.length + "B");
        if (dataLocal.length == 0) {
            // Unlike in the signing methods, the empty-data exception is not caught here and
            // propagates to the caller.
            throw new NullPointerException("data empty");
        }
        return new String(dataLocal);
    }

}
