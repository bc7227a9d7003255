/*
 * Handles browseKeyStore, getKeys and three signing method names, using the same request and reply
 * JSON as KalkanServiceModule. The key store branches create a new Knca_applet_esedo on each call
 * and read the AuthModel password. The signing branches pass ca, store_type and path to a new
 * SignModel. The class has no fields, so calls share only the AuthModel singleton.
 */
package kz.dravatia.agent;

import kz.dravatia.applets.Knca_applet_esedo;
import kz.dravatia.dwss.AuthModel;
import kz.dravatia.dwss.SignModel;
import kz.gov.pki.knca.applet.ResultWrapper;
import kz.gov.pki.osgi.layer.api.ModuleService;

import org.json.JSONObject;
import org.json.JSONStringer;

public class SignServiceModule implements ModuleService {
    
    /**
     * {@inheritDoc}
     * 
     */
    public String process(String jsonString,String jsonAddInfo){
        JSONStringer stringer = new JSONStringer();
       
        String ret  = "";
        // Invalid JSON or a missing "args" object throws from here instead of producing a 500
        // reply.
        JSONObject jsonObj = new JSONObject(jsonString);
        if(jsonAddInfo !=null){
            JSONObject jsonInfoObj = new JSONObject(jsonAddInfo);
            jsonInfoObj.optString("origin");
        }
        
        
        String jsonMethod = jsonObj.optString("method");
        JSONObject jsonArgs = jsonObj.getJSONObject("args");
       
        if(jsonMethod.equals("browseKeyStore")){
			
          
          Knca_applet_esedo knca = new Knca_applet_esedo();
          // An empty string is passed as the third argument. Any error code other than "NONE"
          // clears the stored password.
          ResultWrapper rw = knca.browseKeyStore(jsonArgs.optString("storage_name"), jsonArgs.optString("file_extension"), "");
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
			 // Keys are filtered by the "SIGN" type. A failure clears the password, so the next
			 // call that reads it gets an empty string.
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
			
		}else if ((jsonMethod.equals("getSPAndSign"))||(jsonMethod.equals("sign"))){
			SignModel signModel = new SignModel();
			String s = signModel.getSpUrlAndSign(    jsonArgs.optString("ca"), jsonArgs.optString("store_type"), jsonArgs.optString("path"));
				 ret = new JSONStringer().object()
                         .key("code").value(200)
         .key("message").value("success")
         .key("responseObject").object()
         .key("result").value(s).endObject()
         .endObject().toString();                
		}else if (jsonMethod.equals("getSSAndSign")){
			SignModel signModel = new SignModel();
			String s = signModel.getSsUrlAndSign(    jsonArgs.optString("ca"), jsonArgs.optString("store_type"), jsonArgs.optString("path"));
				 ret = new JSONStringer().object()
                         .key("code").value(200)
         .key("message").value("success")
         .key("responseObject").object()
         .key("result").value(s).endObject()
         .endObject().toString();                
		}else{
       // Any other method name, including an empty one, gets this 500 reply.
       ret = stringer.object().key("code").value(500).key("message").value("unknown method").endObject().toString();
        }
      
       return ret;
         
      
        
}
}
