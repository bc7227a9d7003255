/*
 * Fetches signing parameters from a server and produces CMS signatures through one of two provider
 * stacks, chosen by the CA string the caller passes. getSsUrlAndSign and getSpUrlAndSign send an
 * encrypted one-time key in a GET request, decrypt the JSON reply with that key, and route to
 * signKalkan or signTumar for full data, or to their Now variants for a precomputed digest;
 * createCMSSignatureAuth routes straight to the Now variants. The Tumar side goes through
 * createPkcs7, which picks gost or rsa from the device list. The instance flag isHash then selects
 * between downloading and hashing the data (createEsedoPkcs7) and taking the digest as given
 * (createEsedoPkcs7ByMessageDigest). The password is shared through the AuthModel singleton,
 * filled from the server or from a dialog, and failure text is kept in a static field that
 * getLastError reads.
 */
package kz.dravatia.dwss;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;
import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import talralix.KncaProviderUtil;

import kz.dravatia.agent.common.AgentLog;
import kz.dravatia.applets.Knca_applet_esedo;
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
import kz.gov.pki.kalkan.util.encoders.Base64;
import kz.gov.pki.knca.applet.ResultWrapper;
import kz.prirotix.applet.CryptoHardwareEsedo;

import org.apache.log4j.Logger;

import tumar_esedo_hash.MyCMSSignedDataGenerator;

public class SignModel {

    private static final Logger log = Logger.getLogger(SignModel.class.getName());
    /**
     * Static, so every SignModel instance and thread shares one last error; only setLastError
     * writes it and nothing resets it, so a later success leaves an older message in place.
     */
    private static String sError = "";

    /**
     * Each construction resets the smart-card reader context through clearTerminal, so readers
     * plugged in since the previous SignModel can be listed.
     */
    public SignModel() {
        clearTerminal();
    }

    public String getLastError() {

        return sError;

    }

    /**
     * Also echoes the message to standard output, in addition to any logging the caller does.
     */
    private void setLastError(String sMsg) {

        System.out.println("setLastError:" + sMsg);
        sError = sMsg;

    }
    private int iEkb = 0;
    /**
     * signTumarNow sets this to true and signTumar back to false, so createPkcs7 takes the
     * message-digest path only for digest signing.
     */
    private boolean isHash = false;

    /**
     * Full-data signing driven by a server reply. sPath must already carry a query string, since
     * the key is appended with "&code=". The reply must contain status and message; status "1"
     * means success, and then p and et are decrypted only when non-empty, while a, f, fs, ss, sss
     * and t are always decrypted and ocsp is passed on as received. Returns the signature, or ""
     * with the last error set when the status is not "1", the CA string is unknown, or any step
     * throws, such as a missing JSON field.
     */
    public String getSsUrlAndSign(String sCa, String sStoreType, String sPath) {
        Util oU = new Util();
        // The value made here is sent encrypted and then reused to decrypt every reply field, so
        // this one sRand must serve the whole call.
        String sRand = oU.fixKey(oU.generateUniqueValue(), 16);

        Crypt oC = new Crypt();
        String sHash = "";
        try {
            // Every Java runtime must support UTF-8, so this catch is not expected to run; if it
            // did, sHash would stay empty and the request would carry an empty code.
            sHash = URLEncoder.encode(oC.encrypt(sRand.getBytes()), "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            java.util.logging.Logger.getLogger(SignModel.class.getName()).log(Level.SEVERE, null, ex);
        }
        String sResponce = "";
        try {
            // The raw reply is kept in sResponce, declared outside the try, so the catch block can
            // log what the server sent.
            sResponce = oU.sendGetRequest(sPath + "&code=" + sHash);
            // The reply must be a JSON object; any other JSON value fails the cast and lands in
            // the catch block.
            JsonObject jsonObject = (JsonObject) new JsonParser().parse(sResponce);
            String sStatus = jsonObject.get("status").getAsString();
            // message is read before the status check, so even a success reply must contain it or
            // getAsString fails on a null element.
            String sMessage = jsonObject.get("message").getAsString();
            if (sStatus.equals("1")) {
                String pass = jsonObject.get("p").getAsString();
                pass = pass.equals("") ? "" : oU.decrypt(sRand, pass);
                String esType = jsonObject.get("et").getAsString();
                esType = esType.equals("") ? "" : oU.decrypt(sRand, esType);
                String alias = oU.decrypt(sRand, jsonObject.get("a").getAsString());
                String file = oU.decrypt(sRand, jsonObject.get("f").getAsString());
                String fileNames = oU.decrypt(sRand, jsonObject.get("fs").getAsString());
                String digest = oU.decrypt(sRand, jsonObject.get("ss").getAsString());
                String extraParam = oU.decrypt(sRand, jsonObject.get("sss").getAsString());
                String time = oU.decrypt(sRand, jsonObject.get("t").getAsString());
                // ocsp is not encrypted and stays Base64 text; on the Tumar path createPkcs7
                // decodes it.
                String ocsp = jsonObject.get("ocsp").getAsString();
                String sSign = "";
                // Exact string match on sCa; any other value only sets the last error and the
                // method falls through to return "".
                if (sCa.equals("НУЦ")) {
                    return signKalkan(sStoreType, esType, file, alias, pass, digest, extraParam, ocsp, fileNames);
                } else if (sCa.equals("УЦГО")) {
                    // signTumar hands file to createPkcs7 as the reader name and digest as the
                    // data, which on that path is a URL to download.
                    return signTumar(file, alias, pass, digest, extraParam, ocsp, fileNames, time);
                } else {
                    setLastError("Ошибка подписи: Unknown EDS type");
                }
            } else {
                setLastError("sMessage=" + sMessage);
            }
        } catch (Exception ex) {
            setLastError(ex.getClass().getName() + ": " + ex.getMessage());
            log.info("ex=" + ex.getClass().getName() + ": " + ex.getMessage());
            log.error(ex.getMessage(), ex);
            log.info("sResponce=" + sResponce);
            ex.printStackTrace();
        }                                                                        
        return "";
    }
       
    /**
     * Same exchange as getSsUrlAndSign but for digest signing: no sss field is read, so extraParam
     * is always empty, and the Now variants are called. The reply text is scoped inside the try,
     * so a parse failure logs only the exception, not the server's text.
     */
    public String getSpUrlAndSign(String sCa, String sStoreType, String sPath) {
        System.out.println("getSpUrlAndSign");
        Util oU = new Util();
        String sRand = oU.fixKey(oU.generateUniqueValue(), 16);

        Crypt oC = new Crypt();
        String sHash = "";
        try {
            sHash = URLEncoder.encode(oC.encrypt(sRand.getBytes()), "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            java.util.logging.Logger.getLogger(SignModel.class.getName()).log(Level.SEVERE, null, ex);
        }
        try {
            String sResponce = oU.sendGetRequest(sPath + "&code=" + sHash);
            JsonObject jsonObject = (JsonObject) new JsonParser().parse(sResponce);
            String sStatus = jsonObject.get("status").getAsString();
            String sMessage = jsonObject.get("message").getAsString();
            if (sStatus.equals("1")) {
                String pass = jsonObject.get("p").getAsString();
                pass = pass.equals("") ? "" : oU.decrypt(sRand, pass);
                String esType = jsonObject.get("et").getAsString();
                esType = esType.equals("") ? "" : oU.decrypt(sRand, esType);
                String alias = oU.decrypt(sRand, jsonObject.get("a").getAsString());
                String file = oU.decrypt(sRand, jsonObject.get("f").getAsString());
                String fileNames = oU.decrypt(sRand, jsonObject.get("fs").getAsString());
                String digest = oU.decrypt(sRand, jsonObject.get("ss").getAsString());
                String extraParam = "";
                String time = oU.decrypt(sRand, jsonObject.get("t").getAsString());
                String ocsp = jsonObject.get("ocsp").getAsString();
                String sSign = "";
                // Encodes the decrypted characters to windows-1251 bytes and reads those bytes
                // back as UTF-8, which restores text whose UTF-8 bytes had been read as
                // windows-1251; ASCII text passes through unchanged.
                file = new String(file.getBytes("windows-1251"), "UTF-8");
                AgentLog.LOG.info(file);
                if (sCa.equals("НУЦ")) {
                    return signKalkanNow(sStoreType, esType, file, alias, pass, digest, ocsp, fileNames);
                } else if (sCa.equals("УЦГО")) {
                    return signTumarNow(file, alias, pass, digest, extraParam, ocsp, fileNames, time);
                } else {
                    setLastError("Ошибка подписи: Unknown EDS type");
                }
            } else {
                setLastError("sMessage=" + sMessage);
            }
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            setLastError(ex.getClass().getName() + ": " + ex.getMessage());
            log.info("ex=" + ex.getClass().getName() + ": " + ex.getMessage());
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Signs through the applet objects, choosing the method by esType: "esedo", "xml_signer" and
     * "ez_signer" each have their own call, and any other value, including "", falls to the simple
     * CMS signature. An empty signature copies oApplet's last error.
     */
    private String signKalkan(String sStoreType, String esType,
            String file, String alias, String pass, String digest, String extraParam, String ocsp, String fileNames) {

        Knca_applet_esedo oApplet = new Knca_applet_esedo();
        if (!pass.equals("")) {
            AuthModel.getInstance().setPass(pass);
        }
        // Checked after the override, so a server password always wins and the dialog appears only
        // when neither the server nor the AuthModel cache supplies one.
        if (AuthModel.getInstance().getPass().equals("")) {
            AuthModel.getInstance().setPass(browsePassword());
        }
        String sSign = "";
        log.info(esType);
        if (esType.equals("esedo")) {
            sSign = oApplet.createCMSEsedoSignatureExtra(sStoreType, file, alias, AuthModel.getInstance().getPass(), digest, extraParam, false, ocsp, fileNames);
        } else if (esType.equals("xml_signer")) {
            sSign = oApplet.signXml(sStoreType, file, alias, AuthModel.getInstance().getPass(), digest, extraParam, false, ocsp, fileNames);
        } else if (esType.equals("ez_signer")) {
            KncaProviderUtil oKncaProviderUtil = new KncaProviderUtil();
            sSign = oKncaProviderUtil.createCAdES(sStoreType, file, alias, AuthModel.getInstance().getPass(), digest, extraParam, true);
        } else {
            sSign = oApplet.createCMSSimpleSignatureExtra(sStoreType, file, alias, AuthModel.getInstance().getPass(), digest, extraParam, false);
        }
        if (sSign.equals("")) {
            setLastError(oApplet.getLastError());
        }
        // Only a password the server did not supply is forgotten: with an empty pass the cache,
        // possibly filled by the dialog, is emptied again, so a typed password serves one call,
        // while a server password stays cached for later calls.
        if (pass.equals("")) {
            AuthModel.getInstance().setPass("");
        }
        return sSign;
    }

    /**
     * Digest signing for authentication, routed on sCa to the Now variants. The first CA passes an
     * empty esType, so signKalkanNow takes its plain branch, and its ocsp is replaced by an empty
     * string; the second uses the current local time as signing time. Any other sCa returns ""
     * without setting the last error.
     */
    public String createCMSSignatureAuth(String sStoreType,String sCa,String file, String alias, String pass, String digest, String ocsp) throws Exception {
       if (sCa.equals("НУЦ")) {
         
        return signKalkanNow(sStoreType, "", file, alias, pass, digest, "", "");
       } else if (sCa.equals("УЦГО")) {
        // The seconds in this format are dropped later: createPkcs7 parses with "yyyy-MM-dd
        // HH:mm", and SimpleDateFormat.parse(String) stops after the minutes and ignores the rest
        // of the text.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        return signTumarNow(file, alias, pass, digest, "", ocsp, "", simpleDateFormat.format(date));
       }
       else return "" ;
    }

    /**
     * Signs a Base64-encoded precomputed digest through the applet. "esedo" also passes the OCSP
     * response and file names, and any other esType passes only the digest. The password rule is
     * the one in signKalkan, applied on both the success and the failure branch.
     */
    private String signKalkanNow(String sStoreType, String esType, String file, String alias, String pass, String digest, String ocsp, String fileNames) {
        Knca_applet_esedo oApplet = new Knca_applet_esedo();
        if (!pass.equals("")) {
            AuthModel.getInstance().setPass(pass);
        }
        if (AuthModel.getInstance().getPass().equals("")) {
            AuthModel.getInstance().setPass(browsePassword());
        }
        byte[] ocspResponseByte = null;
        try {
            // An ocsp string that fails to decode is only logged; ocspResponseByte stays null and
            // signing goes on without it.
            ocspResponseByte = Base64.decode(ocsp);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        String sSign = "";
        ResultWrapper rw = null;
        if (esType.equals("esedo")) {
            rw = oApplet.createCMSEsedoSignatureFromMessageDigest(sStoreType, file, alias, AuthModel.getInstance().getPass(), kz.prilano.hardware.util.encoders.Base64.decode(digest), false, ocspResponseByte, fileNames);
        } else {
            rw = oApplet.createCMSSignatureFromMessageDigest(sStoreType, file, alias, AuthModel.getInstance().getPass(), kz.prilano.hardware.util.encoders.Base64.decode(digest));
        }        
        // "NONE" marks success; any other error code becomes the last error as it stands and the
        // method answers "".
        if (rw.getErrorCode().equals("NONE")) {
            sSign = rw.getResult().toString();
        // Even on success the result text can be empty, and then the applet's own last error is
        // copied.
        if (sSign.equals("")) {
            setLastError(oApplet.getLastError());
        }
        if (pass.equals("")) {
            AuthModel.getInstance().setPass("");
        }
        return sSign;
        } else {
            setLastError(rw.getErrorCode());
            log.error("Fail: " + rw.getErrorCode());
            if (pass.equals("")) {
                AuthModel.getInstance().setPass("");
            }
            return "";
        }
    }

    /**
     * Full-data signing on the hardware device. file is passed as createPkcs7's reader and digest
     * as its data URL. isHash is cleared first because the same instance may have run signTumarNow
     * before. On failure the cached password is cleared whoever supplied it; on success it stays
     * cached, even one typed into the dialog. Exceptions from createPkcs7, such as a
     * device-listing or date-parsing failure, propagate to the caller.
     */
    private String signTumar(String file, String alias, String pass, String digest, String extraParam, String ocsp, String fileNames, String time) throws Exception {
        CryptoHardwareEsedo oApplet = new CryptoHardwareEsedo();
        oApplet.init();
        if (!pass.equals("")) {
            AuthModel.getInstance().setPass(pass);
        }
        if (AuthModel.getInstance().getPass().equals("")) {
            AuthModel.getInstance().setPass(browsePassword());
        }

        isHash = false;
        String sSign = createPkcs7(file, digest, false, alias, AuthModel.getInstance().getPass(),
                fileNames, ocsp, time);
        // createEsedoPkcs7 answers null on failure, its reason already set as the last error.
        if (sSign == null || sSign.equals("")) {
            AuthModel.getInstance().setPass("");
            return "";
        }
        return sSign;
    }

    /**
     * Digest signing on the device: digest holds the Base64 digest and, as in signTumar, file is
     * used as the reader name. isHash stays true after this call until signTumar runs, so a direct
     * createPkcs7 call in between also takes the digest path.
     */
    private String signTumarNow(String file, String alias, String pass, String digest, String extraParam, String ocsp, String fileNames, String time) throws Exception {
        CryptoHardwareEsedo oApplet = new CryptoHardwareEsedo();
        oApplet.init();
        if (!pass.equals("")) {
            AuthModel.getInstance().setPass(pass);
        }
        if (AuthModel.getInstance().getPass().equals("")) {
            AuthModel.getInstance().setPass(browsePassword());
        }
        // Switches createPkcs7 to the digest path; signTumar switches it back.
        isHash = true;
        String sSign = "";
        try {
            sSign = createPkcs7(file, digest, false, alias, AuthModel.getInstance().getPass(),
                    fileNames, ocsp, time);
        } catch (Exception ex) {
            // a failed digest signing (a wrong password among others) forgets the password too
            AuthModel.getInstance().setPass("");
            throw ex;
        }
        // An empty result also clears the password and copies oApplet's last error, since the
        // digest path itself sets none.
        if (sSign.equals("")) {
            AuthModel.getInstance().setPass("");
            setLastError(oApplet.getLastError());
        }
        return sSign;
    }

    
    
    /**
     * Chooses "gost" or "rsa" from the reader's device description, then builds a CMS signature.
     * Without isHash, data is a URL to download; with isHash, data is a Base64 digest. A failure
     * here or on the digest path is rethrown wrapped in Exception; on the download path
     * createEsedoPkcs7 answers null instead (see signTumar's null check).
     */
    public String createPkcs7(String reader, String data, boolean attached, String objectName,
            String pass, final String signFileNames, final String ocspResponse, String currentTime)
            throws Exception {
        final String localreader = reader;
        final String localdata = data;
        final boolean localattached = attached;
        final String localobjectName = objectName;
        final String localpass = pass;
        final String localsignFileNames = signFileNames;
        final String localocspResponse = ocspResponse;
        final String localcurrentTime = currentTime;
        try {
            String lastError = "";
            // gost is the default and remains when the reader is null or "null", when no device
            // has that reader name, or when the matched device reports neither GOST nor RSA.
            String algorithm = "gost";
            // The string "null" counts as no reader and skips the device lookup; both builders
            // below receive the raw reader and apply the same mapping themselves.
            String readerLocal = localreader != null && localreader.equals("null") ? null : localreader;

            try {
                if (readerLocal != null) {
                    // Enumeration runs inside doPrivileged; any failure becomes a
                    // JCEHardwareException, which the catch below wraps in Exception, so a listing
                    // error aborts signing instead of falling back to gost.
                    List<DeviceParameter> params = (List<DeviceParameter>) AccessController.
                            doPrivileged(new PrivilegedAction() {

                                public List<DeviceParameter> run() {
                                    try {
                                        return DeviceList.listOfDevices("");
                                    } catch (Exception e) {
                                        log.error(e.getMessage(), e);
                                        throw new JCEHardwareException(e);
                                    }
                                }
                            });
                    if (params != null) {
                        for (DeviceParameter devParam : params) {
                            // Only the first device whose reader name equals the given reader
                            // decides the algorithm.
                            if (devParam.getReaderName().equals(localreader)) {
                                if (devParam.isGost()) {
                                    algorithm = "gost";
                                } else if (devParam.isRsa()) {
                                    algorithm = "rsa";
                                }
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                lastError = new StringBuilder("Cannot create PKCS#7. Exception message: ").append(e.getMessage()).append(".").toString();
                throw new Exception(e);
            }

            // currentTime must begin with "yyyy-MM-dd HH:mm"; text after the minutes is ignored,
            // and a mismatch throws ParseException, which the outer catch wraps.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

            String sign = "";
            // On the download path a failure comes back as null rather than an exception, so sign
            // may be null here and is returned as is.
            if (!isHash) {
                sign = createEsedoPkcs7(
                        localreader,
                        localdata,
                        localattached,
                        localobjectName,
                        localpass,
                        algorithm,
                        localsignFileNames,
                        kz.prilano.hardware.util.encoders.Base64.decode(localocspResponse),
                        sdf.parse(localcurrentTime));
            } else {
                sign = createEsedoPkcs7ByMessageDigest(
                        localreader,
                        localdata,
                        localattached,
                        localobjectName,
                        localpass,
                        algorithm,
                        localsignFileNames,
                        kz.prilano.hardware.util.encoders.Base64.decode(localocspResponse),
                        sdf.parse(localcurrentTime));
            }

            return sign;
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            String lastError = new StringBuilder(CryptoHardwareEsedo.class.getName()).
                    append(": ").append(ex.getMessage()).
                    append(".").toString();
            throw new Exception(ex);
        }
    }

    /**
     * Reads the whole body of sUrl into memory, treats it as Base64 text and returns the decoded
     * bytes. A MalformedURLException or IOException is logged and answered with an empty array,
     * which createEsedoPkcs7 reports as "data empty".
     */
    private byte[] downloadUrl(String sUrl) {
        System.out.println("Start downloadUrl");
        try (InputStream in = new BufferedInputStream(new URL(sUrl).openStream())) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n = 0;
            int iCount = 0;
            while (-1 != (n = in.read(buf))) {
                out.write(buf, 0, n);
                // Grows by the buffer size per read, not by the bytes read, so the logged totals
                // round up: reads of 1024, 1024 and 10 bytes log 3072B and end with 3KB.
                iCount += 1024;
                System.out.println("download " + iCount + "B");
            }
            out.close();
            System.out.println("End downloadUrl " + iCount / 1024 + "KB");
            // Decoding runs once on the complete body, after the stream has been read to its end.
            return kz.prilano.hardware.util.encoders.Base64.decode(out.toByteArray());
        } catch (MalformedURLException ex) {
            String lastError = new StringBuilder(CryptoHardwareEsedo.class.
                    getName()).
                    append(": ").append(ex.getMessage()).
                    append(".").toString();
            ex.printStackTrace();
            java.util.logging.Logger.getLogger(CryptoHardwareEsedo.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            String lastError = new StringBuilder(CryptoHardwareEsedo.class.
                    getName()).
                    append(": ").append(ex.getMessage()).
                    append(".").toString();
            ex.printStackTrace();
            java.util.logging.Logger.getLogger(CryptoHardwareEsedo.class.getName()).log(Level.SEVERE, null, ex);
        }
        System.out.println("Fail downloadUrl");
        return new byte[0];
    }

    /**
     * Download-path builder: fetches the data from the URL, hashes it with the chosen algorithm
     * and signs with the device key named objectName. It catches Throwable, so failures do not
     * propagate: each one, including "data empty" and an unknown algorithm, is logged, set as the
     * last error with the prefix "Cannot create PKCS#7. Exception message: ", and answered with
     * null.
     */
    private String createEsedoPkcs7(
            String reader,
            String data,
            boolean attached,
            final String objectName,
            final String pass,
            final String algorithm,
            final String signFileNames,
            final byte[] ocspResponse,
            final Date currentTime) {
        try {
            String lastError = "";
            final String readerLocal = reader != null && reader.equals("null") ? null : reader;
            final String dataUrl = data;
            // The download runs inside doPrivileged, so permission checks see this code's own
            // permissions rather than those of its callers.
            final byte[] dataLocal = (byte[]) AccessController.doPrivileged(new PrivilegedAction() {

                public byte[] run() {
                    return downloadUrl(dataUrl);
                }
            });
            if (dataLocal.length == 0) {
                lastError = "data empty";
                // The NullPointerException only carries the text; the Throwable catch turns it
                // into the last error "Cannot create PKCS#7. Exception message: data empty.".
                throw new NullPointerException(lastError);
            }
            final boolean attachedLocal = attached;
            final String objectNameLocal = objectName;
            final String passLocal = pass;
            final String signFileNamesLocal = signFileNames;
            final byte[] ocspResponseLocal = ocspResponse;
            final Date currentTimeLocal = currentTime;
            if (!algorithm.equals("gost") && !algorithm.equals("rsa")) {
                lastError = new StringBuilder("Unknown algorithm: ").append(algorithm).toString();
                throw new JCEHardwareException(lastError);
            }
            final String algorithmLocal = algorithm;

            final byte[] pkcs7 = (byte[]) AccessController.doPrivileged(new PrivilegedAction() {

                public byte[] run() {
                    try {
                        // The device is addressed by reader name and algorithm; readerLocal is
                        // null when the caller passed "null".
                        Map<String, String> params = new TreeMap<String, String>();
                        params.put("reader", readerLocal);
                        params.put("algorithm", algorithmLocal);
                        CMSProcessable content = new CMSProcessableByteArray(dataLocal);
                        CryptoObject cryptoObject = CryptoObject.getInstance(params);
                        // Key pairs are listed with the password; the loop uses the first one
                        // whose private key name equals objectName and returns from inside it, so
                        // later pairs are never examined.
                        Enumeration keyPairs = cryptoObject.getKeyList(passLocal);
                        List<X509Certificate> clientCertList = new ArrayList<X509Certificate>();

                        if (keyPairs != null) {
                            while (keyPairs.hasMoreElements()) {
                                JCEKeyPair keyPair = (JCEKeyPair) keyPairs.nextElement();
                                if (!keyPair.getPrivateKey().getName().equals(objectNameLocal)) {
                                    continue;
                                }
                                if (keyPair.getCertBlob() == null) {
                                    throw new RuntimeCryptoException(new StringBuilder("Object '").append(objectNameLocal).append("' have not a certificate").toString());
                                }
                                JCESignature signature = new JCESignature(cryptoObject, keyPair.getPrivateKey());
                                CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
                                ASN1EncodableVector attr = new ASN1EncodableVector();
                                byte[] certBodyBytes = keyPair.getCertBlob();
                                // A blob that UtilCM cannot read as a certificate is taken to be
                                // gzip-compressed and unpacked before X.509 parsing.
                                if (UtilCM.getCertificateBlob(certBodyBytes) == null) {
                                    GzipArchiver gzipArchiver = new GzipArchiver();
                                    certBodyBytes = gzipArchiver.ungzip(certBodyBytes);
                                }
                                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                                final X509Certificate x509certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certBodyBytes));
                                List<X509Certificate> certList = new LinkedList<X509Certificate>();
                                certList.add(x509certificate);
                                // Only the signer's own certificate goes into the store, so the
                                // signed data carries that one certificate and no chain or CRLs.
                                CertStore certStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList));
                                gen.addCertificatesAndCRLs(certStore);
                                String generatorDigest = null;
                                if (algorithmLocal.equals("gost")) {
                                    generatorDigest = CMSSignedDataGenerator.DIGEST_GOST3411G;
                                } else {
                                    generatorDigest = CMSSignedDataGenerator.DIGEST_SHA1;
                                }
                                // A GOST 34.11 digest is 256 bits, hence 32 bytes. For "rsa" the
                                // hash is SHA-1, the digest that generatorDigest declares.
                                byte[] hash = new byte[32];
                                byte[] buffer = dataLocal;
                                if (algorithmLocal.equals("gost")) {
                                    GOST3411Digest digest = new GOST3411Digest();
                                    // The digest covers the whole downloaded content in one
                                    // update, so the full data must fit in memory.
                                    digest.update(buffer, 0, buffer.length);
                                    digest.doFinal(hash, 0);
                                } else {
                                    // MessageDigest returns a fresh 20-byte array, so for rsa the
                                    // 32-byte buffer is replaced rather than partly filled.
                                    hash = java.security.MessageDigest.getInstance("SHA-1").digest(buffer);
                                }
                                buffer = null;
                                // The messageDigest attribute carries the hash just computed, over
                                // exactly the bytes handed to the generator as content.
                                attr.add(new Attribute(new DERObjectIdentifier("1.2.840.113549.1.9.4"), new DERSet(new DEROctetString(hash))));
                                // File names and the OCSP response are added only when non-null;
                                // an empty string or empty array still produces an attribute.
                                if (signFileNamesLocal != null) {
                                    attr.add(new Attribute(new DERObjectIdentifier("1.2.840.113549.1.9.77"), new DERSet(new DERUTF8String(signFileNamesLocal))));
                                }
                                if (ocspResponseLocal != null) {
                                    attr.add(new Attribute(new DERObjectIdentifier("1.3.6.1.5.5.7.48.1.1"), new DERSet(new DEROctetString(ocspResponseLocal))));
                                }
                                // The remaining attributes are always added: the signer's subject
                                // DN from the certificate, the content type (the same OID passed
                                // to generate below), and a signing time taken from currentTime
                                // rather than the clock.
                                attr.add(new Attribute(new DERObjectIdentifier("1.3.6.1.4.1.6801.2.8"), new DERSet(new X509Name(x509certificate.getSubjectDN().getName()))));
                                attr.add(new Attribute(new DERObjectIdentifier("1.2.840.113549.1.9.3"), new DERSet(new DERObjectIdentifier("1.3.6.1.4.1.6801.11.1.9"))));
                                attr.add(new Attribute(new DERObjectIdentifier("1.2.840.113549.1.9.5"), new DERSet(new DERGeneralizedTime(currentTimeLocal))));
                                String descStr = "ESEDO";
                                // The description is the ASCII text plus one zero byte: "ESEDO"
                                // has 5 characters, so descr is 6 bytes with the last left at 0.
                                byte[] descr = new byte[descStr.length() + 1];
                                System.arraycopy(descStr.getBytes(), 0, descr, 0, descStr.length());
                                attr.add(new Attribute(new DERObjectIdentifier("1.2.840.113549.1.9.13"), new DERSet(new DERPrintableString(descr))));
                                AttributeTable attributeTable = new AttributeTable(attr);
                                gen.addSigner(keyPair.getPrivateKey(), x509certificate, generatorDigest, attributeTable, null);
                                // content is the downloaded data; attachedLocal decides whether it
                                // is encapsulated in the output, and both Tumar callers pass
                                // false.
                                CMSSignedData signedData = gen.generate("1.3.6.1.4.1.6801.11.1.9", content, attachedLocal, signature);
                                return signedData.getEncoded();
                            }
                        }
                        // Reached both when the device lists no keys and when none of them is
                        // named objectName.
                        throw new RuntimeCryptoException(new StringBuilder("Device have not any keys. Object '").append(objectNameLocal).append("' was not found").toString());
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                        e.printStackTrace();
                        // run may throw only unchecked exceptions, so every failure is wrapped in
                        // JCEHardwareException; the outer Throwable catch turns it into the last
                        // error.
                        throw new JCEHardwareException(e);
                    }
                }
            });
            
            // The DER-encoded CMS structure is returned as Base64 text.
            return new String(kz.prilano.hardware.util.encoders.Base64.encode(pkcs7));

        } catch (Throwable e) {
            log.error(e.getMessage(), e);
            setLastError(new StringBuilder("Cannot create PKCS#7. Exception message: ").
                    append(e.getMessage()).append(".").toString());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Digest-path builder: data is the Base64 digest, used both as the messageDigest attribute and
     * as the content given to generateWithMd. Unlike createEsedoPkcs7 it sets no last error; every
     * failure is rethrown wrapped in Exception, which lets signTumarNow's catch clear the
     * password.
     */
    private String createEsedoPkcs7ByMessageDigest(
            String reader,
            String data,
            boolean attached,
            final String objectName,
            final String pass,
            final String algorithm,
            final String signFileNames,
            final byte[] ocspResponse,
            final Date currentTime) throws Exception {

        try {
            String lastError = "";
            final String readerLocal = reader != null && reader.equals("null") ? null : reader;
            // Only emptiness is checked; any non-empty value goes into the attribute as given, so
            // the caller must supply a digest of the chosen algorithm, 32 bytes for GOST 34.11 or
            // 20 for SHA-1.
            final byte[] dataLocal = kz.prilano.hardware.util.encoders.Base64.decode(data);
            if (dataLocal.length == 0) {
                lastError = "data empty";
                // As in createEsedoPkcs7 the NullPointerException only carries the text, but here
                // the outer catch rethrows it wrapped instead of setting the last error.
                throw new NullPointerException(lastError);
            }
            final boolean attachedLocal = attached;
            final String objectNameLocal = objectName;
            final String passLocal = pass;
            final String signFileNamesLocal = signFileNames;
            final byte[] ocspResponseLocal = ocspResponse;
            final Date currentTimeLocal = currentTime;
            if (!algorithm.equals("gost") && !algorithm.equals("rsa")) {
                lastError = new StringBuilder("Unknown algorithm: ").
                        append(algorithm).toString();
                throw new JCEHardwareException(lastError);
            }
            final String algorithmLocal = algorithm;

            final byte[] pkcs7 = (byte[]) AccessController.doPrivileged(new PrivilegedAction() {

                public byte[] run() {
                    try {
                        Map<String, String> params = new TreeMap<String, String>();
                        params.put("reader", readerLocal);
                        params.put("algorithm", algorithmLocal);
                        CMSProcessable content = new CMSProcessableByteArray(dataLocal);
                        CryptoObject cryptoObject = CryptoObject.getInstance(params);
                        Enumeration keyPairs = cryptoObject.getKeyList(passLocal);
                        List<X509Certificate> clientCertList = new ArrayList<X509Certificate>();

                        if (keyPairs != null) {
                            while (keyPairs.hasMoreElements()) {
                                JCEKeyPair keyPair = (JCEKeyPair) keyPairs.nextElement();
                                if (!keyPair.getPrivateKey().getName().equals(objectNameLocal)) {
                                    continue;
                                }
                                if (keyPair.getCertBlob() == null) {
                                    throw new RuntimeCryptoException(new StringBuilder("Object '").
                                            append(objectNameLocal).
                                            append("' have not a certificate").toString());
                                }
                                JCESignature signature = new JCESignature(cryptoObject, keyPair.getPrivateKey());
                                // The generator comes from the project's own package and offers
                                // generateWithMd, used below with the supplied digest.
                                MyCMSSignedDataGenerator gen = new MyCMSSignedDataGenerator();
                                ASN1EncodableVector attr = new ASN1EncodableVector();

                                byte[] certBodyBytes = keyPair.getCertBlob();
                                if (UtilCM.getCertificateBlob(certBodyBytes) == null) {
                                    GzipArchiver gzipArchiver = new GzipArchiver();
                                    certBodyBytes = gzipArchiver.ungzip(certBodyBytes);
                                }
                                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                                final X509Certificate x509certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certBodyBytes));
                                List<X509Certificate> certList = new LinkedList<X509Certificate>();
                                certList.add(x509certificate);
                                CertStore certStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList));
                                gen.addCertificatesAndCRLs(certStore);


                                String generatorDigest = null;
                                if (algorithmLocal.equals("gost")) {
                                    generatorDigest = CMSSignedDataGenerator.DIGEST_GOST3411G;
                                } else {
                                    generatorDigest = CMSSignedDataGenerator.DIGEST_SHA1;
                                }

                                // The attribute takes the caller's digest directly; no hash is
                                // computed on this path.
                                attr.add(new Attribute(new DERObjectIdentifier("1.2.840.113549.1.9.4"), new DERSet(new DEROctetString(dataLocal))));

                                if (signFileNamesLocal != null) {
                                    attr.add(new Attribute(new DERObjectIdentifier("1.2.840.113549.1.9.77"), new DERSet(new DERUTF8String(signFileNamesLocal))));

                                }
                                if (ocspResponseLocal != null) {
                                    attr.add(new Attribute(new DERObjectIdentifier("1.3.6.1.5.5.7.48.1.1"), new DERSet(new DEROctetString(ocspResponseLocal))));
                                }

                                attr.add(new Attribute(new DERObjectIdentifier("1.3.6.1.4.1.6801.2.8"), new DERSet(new X509Name(x509certificate.getSubjectDN().getName()))));
                                attr.add(new Attribute(new DERObjectIdentifier("1.2.840.113549.1.9.3"), new DERSet(new DERObjectIdentifier("1.3.6.1.4.1.6801.11.1.9"))));
                                attr.add(new Attribute(new DERObjectIdentifier("1.2.840.113549.1.9.5"), new DERSet(new DERGeneralizedTime(currentTimeLocal))));
                                String descStr = "ESEDO";
                                byte[] descr = new byte[descStr.length() + 1];
                                System.arraycopy(descStr.getBytes(), 0, descr, 0, descStr.length());
                                attr.add(new Attribute(new DERObjectIdentifier("1.2.840.113549.1.9.13"), new DERSet(new DERPrintableString(descr))));
                                AttributeTable attributeTable = new AttributeTable(attr);
                                gen.addSigner(keyPair.getPrivateKey(), x509certificate, generatorDigest, attributeTable, null);
                                // dataLocal is passed twice, as the content and as the digest; the
                                // content type OID matches the one set in the attributes above.
                                CMSSignedData signedData = gen.generateWithMd("1.3.6.1.4.1.6801.11.1.9", content, dataLocal, attachedLocal, signature);
                                return signedData.getEncoded();
                            }
                        }
                        throw new RuntimeCryptoException(new StringBuilder("Device have not any keys. Object '").
                                append(objectNameLocal).
                                append("' was not found").toString());
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                        throw new JCEHardwareException(e);
                    }
                }
            });
            return new String(kz.prilano.hardware.util.encoders.Base64.encode(pkcs7));

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            String lastError = new StringBuilder("Cannot create PKCS#7. Exception message: ").
                    append(e.getMessage()).append(".").toString();
            throw new Exception(e);
        }
    }

    /**
     * Shows a modal, always-on-top dialog and blocks until it closes. The pressed button is never
     * read, so the typed text is returned however the dialog is dismissed, and an empty field
     * yields ""; callers store the result in AuthModel even when it is empty.
     */
    public String browsePassword() {
        Box box = Box.createHorizontalBox();

        JLabel label = new JLabel("Пароль для ЭЦП: ");
        box.add(label);
        JPasswordField passwordField = new JPasswordField(24);
        box.add(passwordField);
        JOptionPane optionPane = new JOptionPane("Введите пароль");
        optionPane.setMessage(box);
        optionPane.setIcon(null);
        optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);

        JDialog dialog = optionPane.createDialog("Пароль для ЭЦП");
        dialog.setAlwaysOnTop(true);
        dialog.setVisible(true);
        dialog.dispose();

        String password = new String(passwordField.getPassword());

        if (password.length() < 1) {
            return "";
        } else {
            return password;
        }

    }

    // Re-establishes the PC/SC context through reflection so that newly connected readers are seen.
    public void clearTerminal() {
        System.out.println("clearTerminal");

        try {
            // The JDK's internal PC/SC classes are reached by name; where they are absent or
            // closed to reflection, the exception is only logged and the existing context stays in
            // use.
            java.lang.Class<?> pcscTerminalsClass = java.lang.Class.forName("sun.security.smartcardio.PCSCTerminals");

            Field contextId = pcscTerminalsClass.getDeclaredField("contextId");
            contextId.setAccessible(true);
            // contextId is static, so the object argument to getLong is ignored; a zero id skips
            // the whole reset.
            long currentId = contextId.getLong(pcscTerminalsClass);

            if (currentId != 0L) {

                java.lang.Class<?> pcscClass = java.lang.Class.forName("sun.security.smartcardio.PCSC");

                java.lang.reflect.Method SCardEstablishContext = pcscClass.getDeclaredMethod("SCardEstablishContext", new Class<?>[]{Integer.TYPE});
                SCardEstablishContext.setAccessible(true);

                Field SCARD_SCOPE_USER = pcscClass.getDeclaredField("SCARD_SCOPE_USER");
                SCARD_SCOPE_USER.setAccessible(true);
                // A new context is opened with user scope and its id replaces the old one in
                // PCSCTerminals.
                long newId = ((Long) SCardEstablishContext.invoke(pcscClass, SCARD_SCOPE_USER.getInt(pcscClass))).longValue();

                contextId.setLong(pcscTerminalsClass, newId);

                TerminalFactory factory = TerminalFactory.getDefault();
                CardTerminals terminals = factory.terminals();

                // The terminals map held by the default factory's CardTerminals is cleared, so
                // terminal objects are created afresh for the new context.
                Field fieldTerminals = pcscTerminalsClass.getDeclaredField("terminals");

                fieldTerminals.setAccessible(true);

                Class<?> classMap = Class.forName("java.util.Map");
                java.lang.reflect.Method clearMap = classMap.getDeclaredMethod("clear");

                clearMap.invoke(fieldTerminals.get(terminals));

            }

        } catch (Exception ex) {
            ex.printStackTrace();
            log.error(null, ex);
        }
    }
}
