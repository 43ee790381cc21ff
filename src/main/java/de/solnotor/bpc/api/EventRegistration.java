package de.solnotor.bpc.api;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Registers event handlers as EventHandler services for the back end's topics and unregisters
 * them all at once.
 */
public class EventRegistration {

    /** Fired when settings of a module change; properties moduleId and setting (the changed settings). */
    public static final String TOPIC_MODULE_UPDATED = "de/solnotor/bpc/core/Configuration/moduleUpdated";
    /** Fired when settings of a module instance change; properties moduleId, moduleInstanceId, moduleInstanceType and setting. */
    public static final String TOPIC_MODULE_INSTANCE_UPDATED = "de/solnotor/bpc/core/Configuration/moduleInstanceUpdated";
    /** Fired when a module is loaded; properties moduleId and module. */
    public static final String TOPIC_BACKEND_MODULE_LOADED = "de/solnotor/bpc/core/Configuration/backendModuleLoaded";
    /** Fired after a loaded module created its missing internal instances; properties moduleId and module. */
    public static final String TOPIC_BACKEND_MODULE_LOADED_AND_AUTO_CREATE_DONE = "de/solnotor/bpc/core/Configuration/backendModuleLoadedAndAutoCreateModuleInstancesDone";
    public static final String PROPERTY_MODULE_ID = "moduleId";
    public static final String PROPERTY_MODULE = "module";
    public static final String PROPERTY_SETTING = "setting";

    private final BundleContext bundleContext;
    private final List<ServiceRegistration<EventHandler>> registrations = new ArrayList<>();

    public EventRegistration(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    /**
     * The handler gets the setting of that name whenever the module's settings change.
     */
    public void forModuleUpdatedEvents(String moduleId, String settingName, AbstractSettingUpdatedEventHandler handler) {
        handler.setSettingName(settingName);
        register(handler, TOPIC_MODULE_UPDATED, moduleFilter(moduleId));
    }

    public void forBackendModuleLoadedEvents(String moduleId, AbstractBackendModuleLoadedEventHandler handler) {
        register(handler, TOPIC_BACKEND_MODULE_LOADED, moduleFilter(moduleId));
    }

    public void forBackendModuleLoadedAndAutoCreateModuleInstancesDoneEvents(String moduleId, AbstractBackendModuleLoadedAndAutoCreateModuleInstancesDoneEventHandler handler) {
        register(handler, TOPIC_BACKEND_MODULE_LOADED_AND_AUTO_CREATE_DONE, moduleFilter(moduleId));
    }

    private static String moduleFilter(String moduleId) {
        return "(" + PROPERTY_MODULE_ID + "=" + moduleId + ")";
    }

    private synchronized void register(EventHandler handler, String topic, String filter) {
        Hashtable<String, Object> properties = new Hashtable<>();
        properties.put(EventConstants.EVENT_TOPIC, topic);
        if (filter != null) {
            properties.put(EventConstants.EVENT_FILTER, filter);
        }
        registrations.add(bundleContext.registerService(EventHandler.class, handler, properties));
    }

    public synchronized void unregisterAllEventHandler() {
        for (ServiceRegistration<EventHandler> registration : registrations) {
            try {
                registration.unregister();
            } catch (IllegalStateException alreadyUnregistered) {
                // the bundle stopped first
            }
        }
        registrations.clear();
    }
}
