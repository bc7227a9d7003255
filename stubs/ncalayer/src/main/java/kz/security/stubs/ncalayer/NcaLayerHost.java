/*
 * Stand-in for NCALayer, the host of the agent's OSGi bundle (stubs/ncalayer, see README). It does the host's
 * part and no more: starts Apache Felix exporting the host's packages (the module API, the Kalkan provider's
 * packages, the log service API), offers the Kalkan provider as a java.security.Provider service and a log
 * service, installs and starts the bundle, finds the module by its "module" property and passes it the JSON
 * given with an add-info JSON holding the page's origin; prints the answer.
 *
 *   NcaLayerHost BUNDLE.jar MODULE JSON [ORIGIN]      (-Dncalayer.provider=false: no provider service)
 */
package kz.security.stubs.ncalayer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.security.Provider;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarFile;

import kz.gov.pki.kalkan.jce.provider.KalkanProvider;
import kz.gov.pki.osgi.layer.api.ModuleService;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.service.log.LogService;

public class NcaLayerHost {

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.out.println("usage: NcaLayerHost BUNDLE.jar MODULE JSON [ORIGIN]");
            return;
        }
        Framework framework = start();
        try {
            install(framework, new File(args[0]), !"false".equals(System.getProperty("ncalayer.provider")));
            System.out.println(call(framework.getBundleContext(), args[1], args[2], args.length > 3 ? args[3] : "https://127.0.0.1"));
        } catch (BundleException e) {
            System.out.println("The bundle did not start: " + e.getMessage() + (e.getCause() != null ? " (" + e.getCause().getMessage() + ")" : ""));
        } finally {
            framework.stop();
            framework.waitForStop(10000);
        }
        System.exit(0);
    }

    /** Felix exporting the host's packages. */
    public static Framework start() throws Exception {
        Map<String, String> config = new HashMap<String, String>();
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("ncalayer").toString());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        TreeSet<String> packages = new TreeSet<String>();
        try (JarFile jar = new JarFile(new File(KalkanProvider.class.getProtectionDomain().getCodeSource().getLocation().toURI()))) {
            jar.stream().map(e -> e.getName()).filter(n -> n.startsWith("kz/gov/pki/kalkan/") && n.endsWith(".class"))
                    .forEach(n -> packages.add(n.substring(0, n.lastIndexOf('/')).replace('/', '.')));
        }
        packages.add(ModuleService.class.getPackage().getName());
        packages.add(LogService.class.getPackage().getName() + ";version=1.5.0");
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, String.join(",", packages));
        Framework framework = new FrameworkFactory().newFramework(config);
        framework.start();
        return framework;
    }

    /** The host's services (the Kalkan provider unless told not to, a log service printing to stderr), then the bundle started. */
    public static void install(Framework framework, File bundle, boolean provider) throws Exception {
        BundleContext context = framework.getBundleContext();
        if (provider) {
            context.registerService(Provider.class.getName(), new KalkanProvider(), null);
        }
        Object lock = new Object();
        context.registerService(LogService.class.getName(), Proxy.newProxyInstance(LogService.class.getClassLoader(),
                new Class<?>[] { LogService.class }, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(lock, args);
                    }
                    for (Object arg : args == null ? new Object[0] : args) {
                        if (arg instanceof String) {
                            System.err.println("[log] " + arg);
                        } else if (arg instanceof Throwable) {
                            ((Throwable) arg).printStackTrace();
                        }
                    }
                    return null;
                }), null);
        context.installBundle(bundle.toURI().toString()).start();
    }

    /** The answer of the module registered under the name, to the JSON and an add-info JSON with the origin. */
    public static String call(BundleContext context, String module, String json, String origin) throws Exception {
        ServiceReference<?>[] references = context.getServiceReferences(ModuleService.class.getName(), "(module=" + module + ")");
        if (references == null) {
            return "No module " + module;
        }
        ModuleService service = (ModuleService) context.getService(references[0]);
        return service.process(json, "{\"origin\":\"" + origin + "\"}");
    }
}
