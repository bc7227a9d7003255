/*
 * Stand-in for the browser's Java plug-in, the applets' host (stubs/hardware, see README): creates the named
 * applet, calls init() and then one public method by name with the arguments given, as the page's script
 * would, and prints what it returns (or what it throws) and the applet's getLastError(). Calls that the page
 * makes one after another on the same applet (e.g. createBuff, addBuff, createPKCS7FromBuffer) are separated by "--".
 *
 *   AppletHost CryptoApplet|CryptoHardwareEsedo METHOD [ARG...] [-- METHOD [ARG...]]...
 */
package kz.security.stubs.hardware;

import java.lang.reflect.Method;

import javax.swing.JApplet;

public class AppletHost {
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("usage: AppletHost CryptoApplet|CryptoHardwareEsedo METHOD [ARG...]");
            return;
        }
        String className = args[0].equals("CryptoApplet") ? "kz.prilano.hardware.applet.CryptoApplet"
                : args[0].equals("CryptoHardwareEsedo") ? "kz.prirotix.applet.CryptoHardwareEsedo" : args[0];
        JApplet applet = (JApplet) Class.forName(className).getConstructor().newInstance();
        applet.init();
        int start = 1;
        while (start < args.length) {
            int end = start;
            while (end < args.length && !args[end].equals("--")) {
                end++;
            }
            String[] values = new String[end - start - 1];
            System.arraycopy(args, start + 1, values, 0, values.length);
            try {
                System.out.println("result: " + call(applet, args[start], values));
            } catch (java.lang.reflect.InvocationTargetException ex) {
                System.out.println("exception: " + ex.getCause());
            }
            System.out.println("lastError: " + call(applet, "getLastError"));
            start = end + 1;
        }
        System.exit(0);
    }

    /** Calls the public method of that name taking as many arguments, the strings turned into its parameter types. */
    public static Object call(Object applet, String name, String... values) throws Exception {
        for (Method method : applet.getClass().getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != values.length) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] params = new Object[values.length];
            for (int i = 0; i < values.length; i++) {
                if (types[i] == int.class) {
                    params[i] = Integer.valueOf(values[i]);
                } else if (types[i] == boolean.class) {
                    params[i] = Boolean.valueOf(values[i]);
                } else if (types[i] == byte.class) {
                    params[i] = Byte.valueOf(values[i]);
                } else {
                    params[i] = values[i];
                }
            }
            return method.invoke(applet, params);
        }
        throw new NoSuchMethodException(name + " with " + values.length + " arguments");
    }
}
