/*
 * Brings the running Java process to the front on macOS by evaluating an AppleScript through
 * javax.script. On other platforms it does nothing.
 */
package kz.dravatia.applets;

import com.sun.javafx.PlatformUtil;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class MacUtil {

    public static void BringSelfToFocus()
    {
        System.out.println("BringSelfToFocus");
        // "tell me to activate" activates the current application, which raises its windows above
        // others.
        if (PlatformUtil.isMac()) {
            AppleScript("tell me to activate");
        }
    }

    /**
     * Returns the script result, or null when no AppleScript engine is registered or evaluation
     * throws ScriptException.
     */
    private static String AppleScript(String script) {
        System.out.println("AppleScript");
        ScriptEngineManager mgr = new ScriptEngineManager();
        // The engine is looked up by name, and a null result means no such engine is registered.
        ScriptEngine engine = mgr.getEngineByName("AppleScript");
        if (engine == null) {
            return null;
        }
        try {
            System.out.println(script);
            System.out.println(engine);
            return (String) engine.eval(script);
        } catch (ScriptException e) {
            e.printStackTrace();
            System.out.println("END");
        }
        return null;
    }
}
