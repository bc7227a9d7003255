/*
 * Exposes the handshake to the router. getKey hands the portal URL from the request args to the
 * shared AuthModel instance, and isAuth reports that model's state as text.
 */
package kz.dravatia.dwss.controllers;

import com.google.gson.JsonElement;

import kz.dravatia.dwss.AuthModel;
import kz.dravatia.dwss.Router;

/**
 * Рукопожатие с порталом: args {url}.
 */
public class AuthController {
    public Router router;
    private JsonElement oParams;

    public AuthController(JsonElement oParams) {
        prepareParams(oParams);
    }

    public void prepareParams(JsonElement oParams) {
        this.oParams = oParams;
    }

    public String getKey() {
        // The args must be a JSON object with a url string, otherwise this throws.
        return AuthModel.getInstance().getKey(oParams.getAsJsonObject().get("url").getAsString());
    }

    public String isAuth() {
        return AuthModel.getInstance().isAuth().toString();
    }
}
