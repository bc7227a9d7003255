package kz.dravatia.dwss;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * Обмен с порталом: запросы GET и POST, одноразовый ключ и расшифровка полей ответа.
 */
public class Util {
    private static final Logger log = Logger.getLogger(Util.class.getName());

    public String getOs() {
        return System.getProperty("os.name");
    }

    public String generateUniqueValue() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Cuts sKey to iLength characters, or pads it with '0' up to that length.
     */
    public String fixKey(String sKey, int iLength) {
        StringBuilder oKey = new StringBuilder(sKey);
        while (oKey.length() < iLength) {
            oKey.append('0');
        }
        return oKey.substring(0, iLength);
    }

    /** The body of the answer, or "" when the request fails. */
    public String sendGetRequest(String sUrl) {
        return sendRequest(sUrl, null);
    }

    /** Posts sParams as a form; the body of the answer, or "" when the request fails. */
    public String sendPostRequest(String sUrl, String sParams) {
        return sendRequest(sUrl, sParams);
    }

    private String sendRequest(String sUrl, String sParams) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(sUrl).openConnection();
            if (sParams != null) {
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                con.setDoOutput(true);
                OutputStream os = con.getOutputStream();
                os.write(sParams.getBytes("UTF-8"));
                os.close();
            }
            InputStream in = con.getInputStream();
            try {
                return new String(in.readAllBytes(), "UTF-8");
            } finally {
                in.close();
            }
        } catch (Exception ex) {
            log.error("Request " + sUrl, ex);
            return "";
        }
    }

    /**
     * Opens a field that the portal encrypted with the one-off key: AES with the key's 16 characters,
     * the text in Base64.
     */
    public String decrypt(String sKey, String sText) throws Exception {
        Cipher oCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        oCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sKey.getBytes("UTF-8"), "AES"));
        return new String(oCipher.doFinal(Base64.getDecoder().decode(sText)), "UTF-8");
    }
}
