/*
 * Runs the subclass's reaction to a maintenance-mode change, then posts an acknowledged event that
 * names this module and the concrete handler class, through whatever EventManager service is
 * registered at that moment. The acknowledgement sits in a finally block, so it is sent even when
 * processNewMaintenanceMode throws. If no EventManager is registered, the failure is only logged
 * and no acknowledgement goes out.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.util.DictionaryUtil;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Takes a module into or out of maintenance mode and then acknowledges it, so that the core knows
 * when every module has followed.
 */
public abstract class AbstractMaintenanceModeAcknowledgeEventHandler extends AbstractEventHandler {

    private static final Logger LOG = Logger.getLogger(AbstractMaintenanceModeAcknowledgeEventHandler.class.getName());

    private final BundleContext bundleContext;
    private final String moduleId;

    public AbstractMaintenanceModeAcknowledgeEventHandler(BundleContext bundleContext, String moduleId) {
        this.bundleContext = bundleContext;
        this.moduleId = moduleId;
    }

    public abstract void processNewMaintenanceMode(boolean maintenanceModeEnabled);

    @Override
    protected void processEvent(Event event) {
        try {
            // Only a Boolean TRUE enables the mode: a missing property, null, or the string "true"
            // all count as disabled.
            processNewMaintenanceMode(Boolean.TRUE.equals(event.getProperty("enabled")));
        } finally {
            ServiceReference<EventManager> reference = bundleContext.getServiceReference(EventManager.class);
            if (reference == null) {
                LOG.log(Level.SEVERE, "No EventManager to acknowledge the maintenance mode of " + moduleId);
            } else {
                bundleContext.getService(reference).fireEvent(EventRegistration.TOPIC_MAINTENANCE_MODE_ACKNOWLEDGED,
                        DictionaryUtil.dictionaryOf("moduleId", moduleId, "handler", getClass().getName()));
                // Returns the usage that getService took above, so the reference is not held
                // between events.
                bundleContext.ungetService(reference);
            }
        }
    }
}
