/*
 * Takes a JSON request of the form {"method": ..., "args": {...}}, runs the matching key store,
 * certificate or signing operation, and returns a JSON string. That string holds "code" (200 or
 * 500), "message", and on success "responseObject.result". A static Knca_applet_esedo is created
 * on the first call and reused by browseKeyStore and both CMS signature methods. getKeys,
 * getCertInfo and getSubjectDN build fresh helpers instead. The key store password is read from
 * the AuthModel singleton, and a failed browse or key listing clears it. getCurrentUser and
 * getCurrentStoragePath read the first entry of keys.json in the user application directory.
 */
package kz.dravatia.agent;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.security.cert.X509Certificate;

import kz.dravatia.applets.Knca_applet_esedo;
import kz.dravatia.applets.MainApplet;
import kz.dravatia.applets.X509CertificateInfo;
import kz.dravatia.dwss.AuthModel;
import kz.dravatia.dwss.OsFactory;
import kz.dravatia.dwss.OsView;
import kz.gov.pki.kalkan.util.encoders.Base64;
import kz.gov.pki.knca.applet.ResultWrapper;
import kz.gov.pki.osgi.layer.api.ModuleService;

import org.json.JSONObject;
import org.json.JSONStringer;

public class KalkanServiceModule implements  ModuleService {
    
    /**
     * Static, so it is shared by every instance of this module and kept between calls once set.
     */
    private static Knca_applet_esedo Applet = null;
    /**
     * {@inheritDoc}
     * 
     */
    public String process(String jsonString,String jsonAddInfo){
        JSONStringer stringer = new JSONStringer();
        
        String ret  = "";
        // A malformed request string throws before any dispatch. A missing "args" object also
        // throws, from getJSONObject. A missing "method" becomes an empty string and ends in the
        // "unknown method" reply.
        JSONObject jsonObj = new JSONObject(jsonString);
        if(jsonAddInfo !=null){
            JSONObject jsonInfoObj = new JSONObject(jsonAddInfo);
            jsonInfoObj.optString("origin");
        }
        
        
        // The shared helper is set before dispatch, so every branch that uses it finds it
        // non-null.
        if(KalkanServiceModule.Applet==null) KalkanServiceModule.Applet = new Knca_applet_esedo();
        String jsonMethod = jsonObj.optString("method");
        JSONObject jsonArgs = jsonObj.getJSONObject("args");
        
        // init only reports success, because the helper already exists at this point.
        if(jsonMethod.equals("init")){ 
			             
          if (KalkanServiceModule.Applet==null){
		        KalkanServiceModule.Applet = new Knca_applet_esedo();
		        
		    }
           ret = new JSONStringer().object()
                           .key("code").value(200)
            .key("message").value("success")
            .key("responseObject").object()
            .key("result").value("init").endObject()
            .endObject().toString();
              
        }else if(jsonMethod.equals("browseKeyStore")){
			
           // The third argument is always an empty string. Any error code other than "NONE" clears
           // the stored password and returns a generic 500 reply.
           ResultWrapper rw=KalkanServiceModule.Applet.browseKeyStore(jsonArgs.optString("storage_name"), jsonArgs.optString("file_extension"), "");
           if (! "NONE".equals(rw.getErrorCode())){
               AuthModel.getInstance().setPass("");
               ret = stringer.object().key("code").value(500).key("message").value("unknown").endObject().toString();
			}else {
				 ret = new JSONStringer().object()
						 .key("code").value(200)
		                 .key("message").value("success")
		                 .key("responseObject").object()
		                 .key("result").value(rw.getResult().toString()).endObject()
		                 .endObject().toString();
			   
			}
            
        
        
        }else if(jsonMethod.equals("getKeys")){
			Knca_applet_esedo knca = new Knca_applet_esedo();
			 // A new helper lists the "SIGN" keys of the storage using the stored password. On
			 // success the result text is returned unchanged.
			 ResultWrapper rw= knca.getKeys(jsonArgs.optString("storage_name"), jsonArgs.optString("storage_path"), AuthModel.getInstance().getPass(), "SIGN");
			if (!"NONE".equals(rw.getErrorCode())){
				
			  
                           AuthModel.getInstance().setPass("");
                          ret = stringer.object().key("code").value(500).key("message").value("unknown").endObject().toString();
			} else{
				ret = new JSONStringer().object()
                        .key("code").value(200)
                        .key("message").value("success")
                        .key("responseObject").object()
                        .key("result").value(rw.getResult().toString()).endObject()
                        .endObject().toString();
				}
			
		} else if(jsonMethod.equals("getCertInfo")){
                    
                    Knca_applet_esedo knca = new Knca_applet_esedo();
                    // The certificate is looked up by storage_alias, path, key alias and the
                    // stored password. A null certificate gives a 500 with a fixed message.
                    X509Certificate x509Certificate = knca.getX509Certificate(jsonArgs.optString("storage_alias"), jsonArgs.optString("storage_path"), jsonArgs.optString("alias"), AuthModel.getInstance().getPass());
                
                    if(x509Certificate==null){
                        ret = stringer.object().key("code").value(500).key("message").value("getX509Certificate is null").endObject().toString();
                    }else{
                    	// Any Throwable from building the certificate info becomes a 500 reply
                    	// carrying that Throwable's message.
                    	try{
                        ret = new JSONStringer().object()
                                   .key("code").value(200)
                                   .key("message").value("success")
                                   .key("responseObject").object()
                                   .key("result").value(X509CertificateInfo.getInfo(x509Certificate, "all")).endObject()
                                   .endObject().toString();
                    	}catch(Throwable e){
               			ret = stringer.object().key("code").value(500).key("message").value(e.getMessage()).endObject().toString();
		
                    	}
                    }  
                    
           } else if(jsonMethod.equals("getSubjectDN")){
        		// The result is built as subject DN + "||" + Base64 DER certificate, and a part is
        		// dropped when its lookup fails. For example, DN "CN=A" with no readable
        		// certificate gives "CN=A", and two failures give "". Code 200 is returned in
        		// every case.
        		String s ="";
        		MainApplet Applet = new MainApplet();
			
    	       ResultWrapper rw=Applet.getSubjectDN(jsonArgs.optString("storage_alias"), jsonArgs.optString("storage_path"),
                    jsonArgs.optString("alias"),  AuthModel.getInstance().getPass() );
                 if ("NONE".equals(rw.getErrorCode())){
				   s =s+rw.getResult().toString();
				}
                 try{
	 			// This lookup uses the Knca_applet_esedo class from the knca_applet_esedo package.
	 			// A null certificate or any exception leaves s without the "||" part.
	 			knca_applet_esedo.Knca_applet_esedo KNCA = new knca_applet_esedo.Knca_applet_esedo();
 				X509Certificate x509Certificate = KNCA.getX509Certificate(jsonArgs.optString("storage_alias"), jsonArgs.optString("storage_path"),
		                    jsonArgs.optString("alias"), AuthModel.getInstance().getPass());
				s = s+ "||"+new String(Base64.encode(x509Certificate.getEncoded()));
						}catch(Exception e){
		}
                 ret = new JSONStringer().object()
                         .key("code").value(200)
         .key("message").value("success")
         .key("responseObject").object()
         .key("result").value(s).endObject()
         .endObject().toString();
         
         }else if(jsonMethod.equals("getCurrentUser")){
			// s stays empty unless keys.json opens, parses, and its first element has user_name
			// and storage_path strings. Every failure is swallowed and still answered with code
			// 200.
			String s ="";
			OsView oView = OsFactory.init();
			String path=oView.getUserAppDirectory()+"/keys.json";
			Gson gson = new Gson();
			JsonReader reader=null;
			FileReader f_reader=null;
 			try {
 					f_reader = new FileReader(path);
 			        reader = new JsonReader(f_reader);
                    JsonElement json = new JsonParser().parse(reader);
                    JsonArray arr = json.getAsJsonArray();
                    JsonObject jsonObj2 = (JsonObject) arr.get(0);
                    String user_name = jsonObj2.get("user_name").getAsString();
                    String storage_path = jsonObj2.get("storage_path").getAsString();
                    // a file storage only counts while its file still exists
                    if (jsonObj2.get("storage_alias").getAsString().equals("PKCS12")){
						// For example, a PKCS12 entry whose file has been deleted leaves s empty,
						// even though user_name was read.
						File storage = new File(storage_path);
						f_reader.close();
	 			        reader.close();
						if (storage.exists())s=user_name;
					}else s=user_name;
					
				} catch (Exception e) {
						
					
				}finally{
		  				   // Closing is attempted whatever happened above. A reader left null by a
		  				   // failed open throws here, and that is ignored.
		  				   try {
						    	f_reader.close();
						    	reader.close();
							}catch(Exception e) {}
					    }
 			     
 				 ret = new JSONStringer().object()
                         .key("code").value(200)
         .key("message").value("success")
         .key("responseObject").object()
         .key("result").value(s).endObject()
         .endObject().toString();
            
         }else if(jsonMethod.equals("getCurrentStoragePath")){
			// res begins as the text "null". It is replaced only by the first keys.json element,
			// reserialized by Gson.
			String res="null";
			OsView oView = OsFactory.init();
			 
			
			try {
			    String path=oView.getUserAppDirectory()+"/keys.json";
			    Gson gson = new Gson();
			    FileReader reader1 = new FileReader(path);
			    JsonReader reader = new JsonReader(reader1);
			    JsonElement json;
			    // The inner finally closes the reader even when parsing fails. The outer catches
			    // then keep res as "null".
			    try {
			        json = new JsonParser().parse(reader);
			    } finally {
			        reader.close();
			    }
			     
			    // A non-array document or an empty array throws a RuntimeException here, which is
			    // caught below.
			    JsonArray arr = json.getAsJsonArray();
			    json = arr.get(0);
			    res = gson.toJson(json);
			} catch (FileNotFoundException ffe) {
			} catch (IOException | RuntimeException ioe) {
			}
			 ret = new JSONStringer().object()
                         .key("code").value(200)
         .key("message").value("success")
         .key("responseObject").object()
         .key("result").value(res).endObject()
         .endObject().toString();   
         }else if(jsonMethod.equals("createCMSEsedoSignature")){ 
					     // attached is true only for the exact string "true". The shared helper's
					     // signature string is returned with code 200 without any check on its
					     // content.
					     String sign =KalkanServiceModule.Applet.createCMSEsedoSignature(jsonArgs.optString("storage_alias"), jsonArgs.optString("storage_path"), jsonArgs.optString("key_index"), AuthModel.getInstance().getPass(), jsonArgs.optString("sign_string_url"), jsonArgs.optString("attached").equals("true"),jsonArgs.optString("ocsp_notification"), jsonArgs.optString("signed_files"));
            ret = new JSONStringer().object()
                            .key("code").value(200)
             .key("message").value("success")
             .key("responseObject").object()
             .key("result").value(sign).endObject()
             .endObject().toString();
		 }else if(jsonMethod.equals("createCMSSimpleSignature")){ 
					     // Same call pattern as the ESEDO branch, but without the OCSP
					     // notification and signed-files arguments.
					     String sign =KalkanServiceModule.Applet.createCMSSimpleSignature(jsonArgs.optString("storage_alias"), jsonArgs.optString("storage_path"), jsonArgs.optString("key_index"), AuthModel.getInstance().getPass(), jsonArgs.optString("sign_string_url"), jsonArgs.optString("attached").equals("true"));
            ret = new JSONStringer().object()
                            .key("code").value(200)
             .key("message").value("success")
             .key("responseObject").object()
             .key("result").value(sign).endObject()
             .endObject().toString(); 			            
         
        }else{
       // Reached for any method name not matched above, including an empty one.
       ret = stringer.object().key("code").value(500).key("message").value("unknown method").endObject().toString();
        }
      
       return ret;
         
      
        
}
}
