/*
 * Turns request args into calls on a SignModel that belongs to each controller instance, so
 * getLastError reports the error of this controller's own latest model call.
 */
package kz.dravatia.dwss.controllers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import kz.dravatia.dwss.Router;
import kz.dravatia.dwss.SignModel;

/**
 * Подпись: args {ca, store_type, path} для подписи по параметрам портала,
 * {store_type, ca, file, alias, pass, digest, ocsp} для подписи аутентификации.
 */
public class SignController {
    public Router router;
    private JsonObject oParams;
    private final SignModel oSignModel = new SignModel();

    public SignController(JsonElement oParams) {
        prepareParams(oParams);
    }

    public void prepareParams(JsonElement oParams) {
        // Anything other than a JSON object becomes an empty object, so arg then returns "" for
        // every name instead of failing.
        this.oParams = oParams != null && oParams.isJsonObject() ? oParams.getAsJsonObject() : new JsonObject();
    }

    private String arg(String sName) {
        // Example: with args {"ca":"x"}, arg("path") is "" and arg("ca") is "x".
        return oParams.has(sName) ? oParams.get(sName).getAsString() : "";
    }

    public String getSsUrlAndSign() {
        return oSignModel.getSsUrlAndSign(arg("ca"), arg("store_type"), arg("path"));
    }

    public String getSpUrlAndSign() {
        return oSignModel.getSpUrlAndSign(arg("ca"), arg("store_type"), arg("path"));
    }

    public String createCMSSignatureAuth() throws Exception {
        return oSignModel.createCMSSignatureAuth(arg("store_type"), arg("ca"), arg("file"), arg("alias"), arg("pass"), arg("digest"), arg("ocsp"));
    }

    public String getLastError() {
        return oSignModel.getLastError();
    }
}
