package kz.dravatia.dwss.controllers;

import com.google.gson.JsonElement;

import kz.dravatia.dwss.Router;
import kz.dravatia.dwss.WindowAttachKey;

/**
 * Прикрепление ключа: окно WindowAttachKey и текущий прикреплённый ключ.
 */
public class KeyController {
    public Router router;

    public KeyController(JsonElement oParams) {
    }

    public void prepareParams(JsonElement oParams) {
    }

    public String open() {
        new WindowAttachKey().setVisible(true);
        return "true";
    }

    /** The user of the attached key, "" when none. */
    public String getKeysInfo() {
        return WindowAttachKey.getKeysInfo();
    }
}
