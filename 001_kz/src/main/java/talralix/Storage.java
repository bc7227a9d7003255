/*
 * Lists the supported key storage types. Each has a lookup name and a flag saying whether it is a
 * token. get maps a name string back to its constant.
 */
package talralix;

import java.util.HashMap;
import java.util.Map;

public enum Storage {

    KAZTOKEN("AKKaztokenStore", true),
    KZIDCARD("AKKZIDCardStore", true),
    ETOKEN_72K("AKEToken72KStore", true),
    ETOKEN_5110("AKEToken5110Store", true),
    JACARTA("AKJaCartaStore", true),
    JKS("JKS", false),
    PKCS12("PKCS12", false),
    AKEY("AKAKEYStore", true);
    private final String name;
    /**
     * True for every constant except JKS and PKCS12.
     */
    private final boolean token;

    private Storage(String name, boolean token) {
        this.name = name;
        this.token = token;
    }

    public String getName() {
        return name;
    }

    public boolean isToken() {
        return token;
    }
    
     /**
      * A new map is built on each call. Matching is case-sensitive, so "pkcs12" returns null. Any
      * unlisted name, or null, also returns null.
      */
     public static Storage get(String storageName) {
           Map<String, Storage> storageMap = new HashMap<>();
           storageMap.put("AKKaztokenStore", KAZTOKEN);
           storageMap.put("AKKZIDCardStore", KZIDCARD);
           storageMap.put("AKEToken72KStore", ETOKEN_72K); 
           storageMap.put("AKEToken5110Store", ETOKEN_5110); 
           storageMap.put("AKJaCartaStore", JACARTA); 
           storageMap.put("PKCS12", PKCS12);
           storageMap.put("JKS", JKS);
           storageMap.put("AKAKEYStore", AKEY);
       	   
           return storageMap.get(storageName);
    }
}
