/*
 * Starts the bundle by preparing provider and log services, then registering two ModuleService
 * instances that callers tell apart by their "module" property. If any step fails, the error is
 * logged and start fails with a generic exception. Stopping the bundle does nothing.
 */
package kz.dravatia.agent;

import java.util.Hashtable;

import kz.dravatia.agent.common.AgentLog;
import kz.dravatia.agent.common.AgentProvider;
import kz.gov.pki.osgi.layer.api.ModuleService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Реализация BundleActivator
 */
public class Activator implements BundleActivator {

    @Override
    public void start(BundleContext context) throws Exception {
        try {
            // Discovery runs first, so a failure here ends start before either module is
            // registered.
            AgentProvider.KALKANCRYPT.discoverProviderService();
            AgentLog.LOG.discoverLogService();

            Hashtable<String, String> props = new Hashtable<String, String>();
            // Both registrations use the same interface name, so the "module" value is what tells
            // them apart.
            props.put("module", "kz.dravatia.agent.SignService");
            context.registerService(ModuleService.class.getName(), new SignServiceModule(), props);
            
            Hashtable<String, String> kalkanProps = new Hashtable<String, String>();
            kalkanProps.put("module", "kz.dravatia.agent.KalkanService");
            context.registerService(ModuleService.class.getName(), new KalkanServiceModule(), kalkanProps);
            
        } catch (Exception e) {
            // The caught exception is logged with its stack trace, then replaced by a message-only
            // exception.
            AgentLog.LOG.error(e.getMessage(), e);
            throw new Exception("Can not start bundle SampleBundle!");
        }
    }

    @Override
    public void stop(BundleContext context) throws Exception {

    }
}
