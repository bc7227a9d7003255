package kz.dravatia.agent.common;

import org.apache.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

/**
 * Журнал агента: в NCALayer пишет в службу журнала хоста, иначе через log4j.
 */
public enum AgentLog {
    LOG;

    private static final Logger log = Logger.getLogger("kz.dravatia.agent");
    private LogService logService;

    /**
     * Finds the host's log service when the class runs inside an OSGi framework; outside one, or
     * without such a service, the log goes through log4j.
     */
    public void discoverLogService() {
        Bundle bundle = FrameworkUtil.getBundle(AgentLog.class);
        BundleContext context = bundle != null ? bundle.getBundleContext() : null;
        ServiceReference reference = context != null ? context.getServiceReference(LogService.class.getName()) : null;
        logService = reference != null ? (LogService) context.getService(reference) : null;
    }

    public void info(String sMessage) {
        if (logService != null) {
            logService.log(LogService.LOG_INFO, sMessage);
        } else {
            log.info(sMessage);
        }
    }

    public void error(String sMessage, Throwable t) {
        if (logService != null) {
            logService.log(LogService.LOG_ERROR, sMessage, t);
        } else {
            log.error(sMessage, t);
        }
    }
}
