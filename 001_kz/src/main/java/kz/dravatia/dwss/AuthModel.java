/*
 * Runs a two-step key handshake with a remote server and keeps the resulting keys, server URL and
 * password in static fields shared by every caller. getKey posts a clock-based public key to the
 * server's /eds/auth path, encrypts the returned data with Crypt and posts it back. Only a status
 * of "1" on that second reply stores the secure key, which isAuth and isAccessRequest then check.
 */
package kz.dravatia.dwss;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AuthModel {
    private static AuthModel oAuthModel = null;
    private static String sKey = null;
    private static String sSecureKey = null;
    private static Integer iVersion = 0;
    private static String sError = "";
    private static String sUrl = "";
    private static String sPass = "";
    
    private AuthModel(){}
    public static AuthModel getInstance(){
        if(oAuthModel == null)
            oAuthModel = new AuthModel();
        return oAuthModel;
    }
    public void setVersion(String sVer)
    {
       // Drops the dots and parses the rest as one number, so "1.2.3" becomes 123; any other
       // non-digit character throws NumberFormatException.
       iVersion = Integer.valueOf(sVer.replace(".", ""));
    }
    public String getKey(String sUrl)
    {
        // The public key is made once from the current time in milliseconds and reused for every
        // later handshake.
        if(sKey == null || sKey.equals(""))
            sKey = System.currentTimeMillis() + "";
        if(sSecureKey == null || sSecureKey.equals(""))
        {
            sUrl = sUrl.substring(0, sUrl.indexOf("/", 8));
            AuthModel.sUrl = sUrl;
            Util oUtil = new Util();
            String sResponce = oUtil.sendPostRequest(sUrl + "/eds/auth","key=" + sKey);
            System.out.println(sUrl);
            System.out.println(sResponce);
            if(!sResponce.equals("")){
                
                try{
                    JsonObject jsonObject = (JsonObject)new JsonParser().parse(sResponce);
                    String sStatus = jsonObject.get("status").getAsString();
                    String sMessage = jsonObject.get("message").getAsString();
                    // A status other than "1" ends the handshake and returns the server's message
                    // as the result.
                    if(!sStatus.equals("1"))
                        return sMessage;
                    String sData = jsonObject.get("data").getAsString();
                    return generateSecureKey(sUrl, sData);
                }
                catch(Exception ex){
                    // Missing fields and parse errors, including those raised inside
                    // generateSecureKey, land here and become the fixed error text.
                    Logger.getLogger(AuthModel.class.getName()).log(Level.SEVERE,sResponce);
                    Logger.getLogger(AuthModel.class.getName()).log(Level.SEVERE,null,ex);
                    return "Ошибка авторизации";
                }
            }
            else  return "Ошибка авторизации";
        }
        else return "Авторизован.";
    }
    private String generateSecureKey(String sUrl, String sRKey)
    {
         String sResponce = "";
        try {
            Crypt oCrypt = new Crypt();
            // This local shadows the static field, which is set only after the server accepts the
            // code.
            String sSecureKey = oCrypt.encrypt(sRKey.getBytes());
            Util oUtil = new Util();
            sResponce = oUtil.sendPostRequest(sUrl + "/eds/auth","key=" + sKey + "&code=" + URLEncoder.encode(sSecureKey, "UTF-8"));
            
            // An empty reply returns an empty string and leaves the client unauthenticated.
            if(sResponce.equals("")){
                return "";
            }
            System.out.println("sResponce="+sResponce);
                JsonObject jsonObject = (JsonObject)new JsonParser().parse(sResponce);
                String sStatus = jsonObject.get("status").getAsString();
                String sMessage = jsonObject.get("message").getAsString();
                if(!sStatus.equals("1"))
                   return sMessage;
                AuthModel.sSecureKey = sSecureKey;
                return sMessage;
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(AuthModel.class.getName()).log(Level.SEVERE,sResponce);
            Logger.getLogger(AuthModel.class.getName()).log(Level.SEVERE,null,ex);
            return "";
        }
    }
    public Boolean isAuth()
    {
        return  !(sSecureKey == null || sSecureKey.equals(""));
    }
    public Boolean isAccessRequest(String sController)
    {
        // Auth and Updater pass before the handshake; the match is case-sensitive and fits the
        // names Router builds, such as "auth" turning into "Auth".
        return  (sController.equals("Auth") || sController.equals("Updater")) || isAuth();
    }
    public String getPublicKey(){
        return sKey;
    }
    public String getSecureKey()
    {
        return sSecureKey;
    }
    public String getKeysAsString()
    {
        // While the secure key is unset, the part after "|" is the text null.
        return sKey + "|" + sSecureKey;
    }
    public String getError() {
        return  sError;
    }
    public String getUrl(){
        return  sUrl;
    }
    public void setUrl(String sUrl){
        AuthModel.sUrl = sUrl;
    }
    public String getPass()
    {
        // Only an empty password triggers SignModel.browsePassword; a non-empty one, found earlier
        // or given to setPass, is returned as is.
        if(sPass.equals(""))
        {
            SignModel oS = new SignModel();
            sPass = oS.browsePassword();

        }
        return sPass;
    }
    public void setPass(String s)
    {
        sPass = s;
    }
}
