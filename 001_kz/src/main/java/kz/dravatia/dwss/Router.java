/*
 * Dispatches one JSON request to a controller class under kz.dravatia.dwss.controllers found by
 * reflection and returns what its action produces. route reads controller, action,
 * controller_method and args, takes or creates the controller from the Temp pool, writes itself
 * into the controller's public router field, then calls the named action with no arguments. The
 * pool holds one instance per controller class for the life of this Router, so "current" requests
 * share state across calls.
 */
package kz.dravatia.dwss;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Роутер ответственный за обработку JSON запросов к классам контроллеров.
 *
 */
public class Router {

    /**
     * Keyed by the class name plus "object"; "new" overwrites an entry and "destroy" removes it.
     */
    protected Map Temp = new HashMap();
    /**
     * Cleared at the start of every route call, so it holds messages from the latest request only.
     */
    public String Error = "";
    private static Logger log = Logger.getLogger(Router.class.getName());
    private String[] DebugInfo = new String[9];
    private boolean debugMode = false;

    /**
    * Обрабатывает JSON запрос из POST данных.
    * Инкапсулирует FQN имя Controller для которого предназначен запрос,
    * проверяет существование экземпляра Controller в пуле (ControllerMethod "destroy" удаляет экземпляр из пула и отменяет обработку запроса),
    * выполняет Action.
    * 
    * В случае ошибки возвращает 'false' или 'error' и записывает в журнал стек ошибки, в случае успешного выполнения возвращает результат Action
     * @param JsonString
     * @return 
    */
    public String route(String JsonString) {
        Error = "";
        //Разбираем JSON перед запросом
        JsonObject jsonObject = (JsonObject) new JsonParser().parse(JsonString);
        // Parse errors, a missing key or an empty controller name throw out of route itself, since
        // these steps sit outside any try.
        String Controller = jsonObject.get("controller").getAsString().toLowerCase();
        // Normalizes case: "sIGN" becomes "sign", then "Sign", giving
        // kz.dravatia.dwss.controllers.SignController below.
        Controller = Controller.substring(0, 1).toUpperCase() + Controller.substring(1);
        String Action = jsonObject.get("action").getAsString();
        String ControllerMethod = jsonObject.get("controller_method").getAsString();
        //JSON с аргументами
        JsonElement Params = jsonObject.get("args");
        String ControllerClassName = "kz.dravatia.dwss.controllers." + Controller + "Controller";
        DebugInfo[0] = "Controller: " + Controller;
        DebugInfo[1] = "Action: " + Action;
        DebugInfo[2] = "ControllerMethod: " + ControllerMethod;
        DebugInfo[3] = "Params: " + Params;
        log.info(ControllerMethod + " " + Controller + "->" + Action);
        Class ControllerClass = null;
        Method method = null;
        Object ControllerObject = null;
        //Проверка существования класса Controller в приложении
        try {
            // The class must exist even for "destroy", so destroying an unknown controller returns
            // "false".
            ControllerClass = Class.forName(ControllerClassName);
            switch (ControllerMethod) {
                case "new":
                    ControllerObject = newControllerObject(ControllerClass, ControllerClassName, Params);
                    break;
                case "current":
                    if (Temp.get(ControllerClassName + "object") == null) {
                        ControllerObject = newControllerObject(ControllerClass, ControllerClassName, Params);
                    } else {
                        DebugInfo[4] = "Controller load from TEMP";
                        if (debugMode) {
                            log.info(DebugInfo[4]);
                        }
                        ControllerObject = Temp.get(ControllerClassName + "object");
                        // A reused controller gets the new args through its public
                        // prepareParams(JsonElement) instead of a constructor.
                        method = ControllerClass.getMethod("prepareParams", JsonElement.class);
                        method.invoke(ControllerObject, Params);
                    }
                    break;
                case "destroy":
                    Temp.remove(ControllerClassName + "object");
                    // Returns before the router field is set or any action is looked up, and also
                    // when nothing was pooled.
                    return "true";
                default:
                    throw new Exception("ControllerMethod must be 'new' | 'current' | 'destroy' ");
            }
            DebugInfo[5] = "Controller exists: true";
            if (debugMode) {
                log.info(DebugInfo[4]);
            }
        } catch (Exception ex) {
            DebugInfo[5] = "Controller exists: false";
            log.error("ControllerExists: false", ex);
            Error += "ControllerExists: false; " + ex.getMessage() + "\n";
            return "false";
        }
        //Передаем роутер в Controller
        try {
            // getField sees public fields only, inherited ones included; a field type that cannot
            // hold a Router makes set throw IllegalArgumentException, also ending in "false".
            Field field = ControllerClass.getField("router");
            field.set(ControllerObject, this);
        } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException ex) {
            DebugInfo[5] = "Controller exists: false";
            log.error("Controller exists: false", ex);
            Error += "ControllerExists: false; " + ex.getMessage() + "\n";
            return "false";
        }
        //Проверка существования метода в классе Controller
        try {
            // Only a public method with no parameters matches, so an action that exists only with
            // arguments counts as missing.
            method = ControllerClass.getMethod(Action);
            DebugInfo[6] = "Action exists: true";
            if (debugMode) {
                log.info(DebugInfo[6]);
            }
        } catch (NoSuchMethodException | SecurityException ex) {
            DebugInfo[6] = "Action exists: false";
            log.error("Action complete: false", ex);
            Error += "ActionExists: false; " + ex.getMessage() + "\n";
            return "false";
        }
        //Выполняем метод класса Controller
        String tmpReturn = "";
        try {
            // Only actions declared to return String give a result; any other return value is
            // dropped and "" is returned.
            if ("java.lang.String".equals(method.getReturnType().getName())) {
                tmpReturn = (String) method.invoke(ControllerObject);
            } else {
                method.invoke(ControllerObject);
            }
            DebugInfo[7] = "Action complete: true";
            if (debugMode) {
                log.info(DebugInfo[7]);
            }
            return tmpReturn;
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            // Exceptions thrown inside the action arrive wrapped in InvocationTargetException and
            // end here with "error".
            ex.printStackTrace();
            DebugInfo[7] = "Action complete: false";
            log.error("Action complete: false", ex);
            Error += "ActionComplete: false; " + ex.getMessage() + "\n";
            return "error";
        }
    }
    
    private Object newControllerObject(Class ControllerClass, String ControllerClassName, JsonElement Params) throws Exception {
        // Needs a public constructor taking one JsonElement; the new instance replaces any pooled
        // one for that class.
        Object ControllerObject = ControllerClass.getConstructor(JsonElement.class).newInstance(Params);
        Temp.put(ControllerClassName + "object", ControllerObject);
        return ControllerObject;
    }

    private String getDebugString(String[] DebugInfo) {
        String s = "";
        for (int i = 0; i < DebugInfo.length; i++) {
            // Null or empty slots are skipped; each kept entry gets a newline after it, except in
            // the last slot, which gets "; ".
            if ((DebugInfo[i] != null) && (!DebugInfo[i].equals(""))) {
                s += DebugInfo[i];
                if (i + 1 != DebugInfo.length) {
                    s += "\n";
                } else if (i + 1 == DebugInfo.length) {
                    s += "; ";
                }
            }
        }
        return s;
    }
}
