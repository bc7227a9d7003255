/*
 * Builds a Base64 CMS signature over data downloaded from a URL. It resolves the storage type,
 * opens the key store with a Kalkan provider, picks the key alias and signs. Failures never throw
 * to the caller: their messages are appended to lastError and "" is returned. lastError keeps text
 * from earlier calls on the same instance.
 */
package talralix;

import java.security.KeyStore;

import knca_applet_esedo.Knca_applet_esedo;

import kz.gov.pki.kalkan.jce.provider.KalkanProvider;
import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.pki.kalkan.util.encoders.Base64;
import kz.gov.pki.knca.applet.MainApplet;
import kz.gov.pki.knca.applet.ResultWrapper;
import kz.gov.pki.knca.applet.exception.AECodes;
import kz.gov.pki.knca.applet.exception.AppletException;

import org.apache.log4j.Logger;

import utils.DownloadHelper;

public class KncaProviderUtil    {
    /**
     * The logger is named after Knca_applet_esedo, not after this class.
     */
    private static Logger log = Logger.getLogger(Knca_applet_esedo.class.getName());
    private String lastError = "";

    public String createCAdES(String storageName, String storagePath, String alias, String password, String dataUrl, String dataSize, boolean encapsulate) {
        try {
            
            // An unknown storage name throws AppletException here, which the catch below turns
            // into "".
            Storage storageType = getStorage(storageName);

            KeyStore keyStore = KeyStoreUtil.getKeyStore(storageType, storagePath, password.toCharArray(),       new KalkanProvider());
            System.out.println("keyStore=" + keyStore);
            DownloadHelper oDownloadHelper = new DownloadHelper();
            // An empty download stops the method with "" and appends the download helper's own
            // error text.
            byte[] dataToSign = oDownloadHelper.downloadUrl(dataUrl ,dataSize);
            if(dataToSign.length == 0){
                lastError +=" Строка для подписи пуста (" + oDownloadHelper.getLastError() +")";
                return "";
            }
            
            
            // With no alias given, the first line of the getKeys result is split on "|" and field
            // index 3 is used. For example, "a|b|c|key1" gives "key1". A line with fewer than four
            // fields throws, and that is handled as a failure.
            if ( alias.equals( "")){
				// no alias given: take it from the first signing key of the storage
				Knca_applet_esedo knca = new Knca_applet_esedo();
		
				 ResultWrapper rwKey=knca.getKeys(storageName, storagePath, password, "SIGN");
				String sKey = rwKey.getResult().toString();
				String []aKey = sKey.split("\n")[0].split("\\|")	;
				alias = aKey[3];
			}     
		
           // The key store is opened once above and reused here, with the same password used for
           // both the store and the key.
           CMSSignedData oCMSSignedData = CMSUtil.createCAdES(keyStore, alias, password.toCharArray(), dataToSign, encapsulate, null, null, null, new KalkanProvider());
            return new String(Base64.encode(oCMSSignedData.getEncoded()));
        } catch (Exception ex) {
                        Logger.getLogger(MainApplet.class.getName()).error("Exception", ex);
            lastError +=ex.getMessage();
             log.error(lastError);
             ex.printStackTrace();
			return "";
        }   
    } 
      
    
    
     /**
      * Turns a null lookup result into an AppletException carrying the UNKNOWN_STORAGE code text.
      */
     private Storage getStorage(String storageName) throws AppletException {
        Storage storage = Storage.get(storageName);
        if (storage == null) {
            log.info("Unknown storage name : " + storageName);
            throw new AppletException(AECodes.UNKNOWN_STORAGE.toString());
        }
        return storage;
    } 
   
}
