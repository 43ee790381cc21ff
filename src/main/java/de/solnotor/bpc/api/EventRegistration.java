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
    /** Fired when a module instance is created; properties moduleId, moduleInstanceId, moduleInstanceType and setting. */
    public static final String TOPIC_MODULE_INSTANCE_CREATED = "de/solnotor/bpc/core/Configuration/moduleInstanceCreated";
    /** Fired when a module instance is deleted; properties moduleId, moduleInstanceId, moduleInstanceType and moduleInstance. */
    public static final String TOPIC_MODULE_INSTANCE_DELETED = "de/solnotor/bpc/core/Configuration/moduleDeleted";
    /** Fired when the maintenance mode is changed in the configuration; property enabled. */
    public static final String TOPIC_MAINTENANCE_MODE_CONFIG_PROPERTY_CHANGED = "de/solnotor/bpc/core/maintenanceMode/configPropertyChanged";
    /** Asks every module to follow the maintenance mode; property enabled. */
    public static final String TOPIC_MAINTENANCE_MODE_ACKNOWLEDGE = "de/solnotor/bpc/core/maintenanceMode/acknowledge";
    /** A module followed the maintenance mode; properties moduleId and handler. */
    public static final String TOPIC_MAINTENANCE_MODE_ACKNOWLEDGED = "de/solnotor/bpc/core/maintenanceMode/acknowledged";
    /** Fired when the local identity provider is forced or released; property enabled. */
    public static final String TOPIC_FORCE_LOCAL_IDENTITY_PROVIDER = "de/solnotor/bpc/core/forceLocalIdentityProvider";
    /** Fired when the licence changes; property license. */
    public static final String TOPIC_LICENSE_CHANGED = "de/solnotor/bpc/core/license/changed";
    public static final String TOPIC_BACKUP_RESTORE_START = "de/solnotor/bpc/core/backup/restore/start";

    public static final String TOPIC_BACKUP_RESTORE_DONE = "de/solnotor/bpc/core/backup/restore/done";

    public static final String TOPIC_SERVER_MODE_CHANGED = "de/solnotor/bpc/core/serverModeChanged";
    /** What the plugin that links the back ends reports; one property names the kind. */
    public static final String TOPIC_OPENSEARCH_PLUGIN = "de/solnotor/os-bpc-plugin/event";
    public static final String PROPERTY_MODULE_ID = "moduleId";
    public static final String PROPERTY_MODULE = "module";
    public static final String PROPERTY_SETTING = "setting";

    private BundleContext bundleContext;
    private final List<ServiceRegistration<EventHandler>> registrations = new ArrayList<>();

    public EventRegistration(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    public void setBundleContext(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    /**
     * The handler gets the setting of that name whenever the module's settings change.
     */
    public void forModuleUpdatedEvents(String moduleId, String settingName, AbstractSettingUpdatedEventHandler handler) {
        handler.setSettingName(settingName);
        register(handler, TOPIC_MODULE_UPDATED, moduleFilter(moduleId));
    }

    public void forModuleUpdatedEvents(String moduleId, AbstractSettingsUpdatedEventHandler handler) {
        register(handler, TOPIC_MODULE_UPDATED, moduleFilter(moduleId));
    }

    /** Also for created instances, whose settings are new. */
    public void forModuleInstanceUpdatedEvents(String moduleId, String instanceType, AbstractEventHandler handler) {
        register(handler, new String[]{TOPIC_MODULE_INSTANCE_UPDATED, TOPIC_MODULE_INSTANCE_CREATED}, instanceFilter(moduleId, instanceType));
    }

    public void forModuleInstanceDeletedEvents(String moduleId, String instanceType, AbstractEventHandler handler) {
        register(handler, TOPIC_MODULE_INSTANCE_DELETED, instanceFilter(moduleId, instanceType));
    }

    /** Instances of the module created, updated or deleted, whatever their type. */
    public void forModuleInstanceEvents(String moduleId, AbstractEventHandler handler) {
        register(handler, new String[]{TOPIC_MODULE_INSTANCE_CREATED, TOPIC_MODULE_INSTANCE_UPDATED, TOPIC_MODULE_INSTANCE_DELETED}, moduleFilter(moduleId));
    }

    /** This server became master ("serverMode" "master") or not ("slave"). */
    public void forServerModeChangedEvents(AbstractEventHandler handler) {
        register(handler, TOPIC_SERVER_MODE_CHANGED, null);
    }

    public void forMaintenanceModeConfigPropertyChangedEvents(AbstractEventHandler handler) {
        register(handler, TOPIC_MAINTENANCE_MODE_CONFIG_PROPERTY_CHANGED, null);
    }

    public void forMaintenanceModeAcknowledgeEvents(AbstractMaintenanceModeAcknowledgeEventHandler handler) {
        register(handler, TOPIC_MAINTENANCE_MODE_ACKNOWLEDGE, null);
    }

    public void forMaintenanceModeAcknowledgedEvents(AbstractEventHandler handler) {
        register(handler, TOPIC_MAINTENANCE_MODE_ACKNOWLEDGED, null);
    }

    public void forForceLocalIdentityProviderEvents(AbstractEventHandler handler) {
        register(handler, TOPIC_FORCE_LOCAL_IDENTITY_PROVIDER, null);
    }

    public void forLicenseChangedEvents(AbstractEventHandler handler) {
        register(handler, TOPIC_LICENSE_CHANGED, null);
    }

    public void forIndexRestoreFromBackupStartEvents(AbstractEventHandler handler) {
        register(handler, TOPIC_BACKUP_RESTORE_START, null);
    }

    public void forIndexRestoredFromBackupDoneEvents(AbstractEventHandler handler) {
        register(handler, TOPIC_BACKUP_RESTORE_DONE, null);
    }

    public void forOpenSearchPluginEvents(AbstractEventHandler handler) {
        register(handler, TOPIC_OPENSEARCH_PLUGIN, null);
    }

    private static String instanceFilter(String moduleId, String instanceType) {
        return "(&(" + PROPERTY_MODULE_ID + "=" + moduleId + ")(moduleInstanceType=" + instanceType + "))";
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

    private synchronized void register(EventHandler handler, Object topic, String filter) {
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
