package kz.dravatia.agent.common;

import java.security.Provider;
import java.security.Security;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * Криптопровайдер агента: в NCALayer берётся из службы хоста и регистрируется под своим именем.
 */
public enum AgentProvider {
    KALKANCRYPT;

    /**
     * Inside an OSGi framework the host's java.security.Provider service is added to Security, so the
     * code finds it by its name; without that service the bundle can't work and this throws. Outside
     * a framework the code creates the provider itself and nothing is done here.
     */
    public void discoverProviderService() throws Exception {
        Bundle bundle = FrameworkUtil.getBundle(AgentProvider.class);
        if (bundle == null || bundle.getBundleContext() == null) {
            return;
        }
        ServiceReference reference = bundle.getBundleContext().getServiceReference(Provider.class.getName());
        if (reference == null) {
            throw new Exception("Kalkan provider service not found");
        }
        Provider provider = (Provider) bundle.getBundleContext().getService(reference);
        if (Security.getProvider(provider.getName()) == null) {
            Security.addProvider(provider);
        }
    }
}
