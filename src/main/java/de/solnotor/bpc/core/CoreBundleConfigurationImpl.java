/*
 * Reads and writes the core settings through a tracked ConfigurationAdmin and listens for changes
 * to its PID. Every getter reads through getValue, and setValue is the only write path. Two cached
 * flags let configurationEvent tell which watched value changed. The constructor fills those
 * caches before registering as a listener, and close unregisters the listener and stops the
 * trackers.
 */
package de.solnotor.bpc.core;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationEvent;
import org.osgi.service.cm.ConfigurationListener;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each value is looked up under its key in the ConfigurationAdmin configuration PID
 * de.solnotor.bpc.core (where run-time changes are kept), then as a framework or system property,
 * then the default applies. A change of the maintenance mode or of the forced local identity
 * provider in that configuration is told as an event.
 */
public class CoreBundleConfigurationImpl implements CoreBundleConfiguration, ConfigurationListener {

    private static final Logger LOG = Logger.getLogger(CoreBundleConfigurationImpl.class.getName());

    /**
     * The PID that is both read and watched; events for other PIDs are ignored.
     */
    public static final String PID = "de.solnotor.bpc.core";
    public static final String KEY_SERVER_UUID = "de.solnotor.bpc.core.serverUUID";
    public static final String KEY_NAME = "de.solnotor.bpc.core.name";
    public static final String KEY_MAINTENANCE_MODE_ENABLED = "de.solnotor.bpc.core.maintenanceMode.enabled";
    public static final String KEY_MAINTENANCE_MODE_MESSAGE = "de.solnotor.bpc.core.maintenanceMode.message";
    public static final String KEY_MAINTENANCE_MODE_FILE_SYSTEM_LIMIT_IN_MB = "de.solnotor.bpc.core.maintenanceMode.fileSystemLimitInMB";
    public static final String KEY_FORCE_LOCAL_IDENTITY_PROVIDER_ENABLED = "de.solnotor.bpc.core.forceLocalIdentityProvider.enabled";
    public static final String KEY_AVAILABLE_FOR_REPLICATION = "de.solnotor.bpc.core.availableForReplication";
    public static final String KEY_SYSTEM_CHECKER_INTERVAL_IN_SECONDS = "de.solnotor.bpc.core.systemChecker.intervalInSeconds";

    private final BundleContext bundleContext;
    private final BpcServicesTracker<ConfigurationAdmin> configurationAdminTracker;
    private final BpcServicesTracker<EventManager> eventManagerTracker;
    private final ServiceRegistration<ConfigurationListener> listenerRegistration;
    /**
     * The last seen values, which configurationEvent compares with fresh reads to decide whether
     * an event is due.
     */
    private boolean maintenanceModeEnabled;
    private boolean forceLocalIdentityProviderEnabled;

    public CoreBundleConfigurationImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        this.configurationAdminTracker = new BpcServicesTracker<>(bundleContext, ConfigurationAdmin.class);
        this.eventManagerTracker = new BpcServicesTracker<>(bundleContext, EventManager.class);
        // The trackers exist before these reads because getValue needs the ConfigurationAdmin
        // tracker.
        this.maintenanceModeEnabled = isMaintenanceModeEnabled();
        this.forceLocalIdentityProviderEnabled = isForceLocalIdentityProviderEnabled();
        // Registered last, so no event arrives before the cached flags are set.
        this.listenerRegistration = bundleContext.registerService(ConfigurationListener.class, this, null);
    }

    public void close() {
        listenerRegistration.unregister();
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public synchronized void configurationEvent(ConfigurationEvent event) {
        if (!PID.equals(event.getPid())) {
            return;
        }
        // The values are read fresh; for example, maintenance mode stored as "true" while the
        // cache holds false fires TOPIC_MAINTENANCE_MODE_CONFIG_PROPERTY_CHANGED with
        // enabled=true.
        boolean maintenanceMode = isMaintenanceModeEnabled();
        boolean forceLocalIdentityProvider = isForceLocalIdentityProviderEnabled();
        try {
            if (maintenanceMode != maintenanceModeEnabled) {
                eventManagerTracker.getService().fireEvent(EventRegistration.TOPIC_MAINTENANCE_MODE_CONFIG_PROPERTY_CHANGED, "enabled", maintenanceMode);
            }
            if (forceLocalIdentityProvider != forceLocalIdentityProviderEnabled) {
                eventManagerTracker.getService().fireEvent(EventRegistration.TOPIC_FORCE_LOCAL_IDENTITY_PROVIDER, "enabled", forceLocalIdentityProvider);
            }
        } catch (ServiceNotFoundException ex) {
            LOG.log(Level.WARNING, "Failed to tell the change of the configuration " + PID, ex);
        }
        // The caches are updated even when firing failed, so a missed event is not repeated on the
        // next change event.
        maintenanceModeEnabled = maintenanceMode;
        forceLocalIdentityProviderEnabled = forceLocalIdentityProvider;
    }

    private Configuration getConfiguration() throws ServiceNotFoundException, IOException {
        // Called with a null location; the properties stay null until something has been stored
        // for the PID.
        return configurationAdminTracker.getService().getConfiguration(PID, null);
    }

    private Object getValue(String key) {
        try {
            Dictionary<String, Object> properties = getConfiguration().getProperties();
            // A missing key or an empty configuration falls through to bundleContext.getProperty,
            // which in OSGi checks the framework properties and then the system properties.
            if (properties != null && properties.get(key) != null) {
                return properties.get(key);
            }
        } catch (ServiceNotFoundException | IOException ex) {
            // Read failures are only logged, so a missing ConfigurationAdmin makes every getter
            // fall back to the properties.
            LOG.log(Level.WARNING, "Failed to read the configuration " + PID + ", using the properties.", ex);
        }
        return bundleContext.getProperty(key);
    }

    private synchronized void setValue(String key, Object value) {
        try {
            Configuration configuration = getConfiguration();
            Dictionary<String, Object> properties = configuration.getProperties();
            // A PID without stored properties gets a new table, so the first write can proceed.
            if (properties == null) {
                properties = new Hashtable<>();
            }
            properties.put(key, value);
            // update stores the table and makes ConfigurationAdmin send a ConfigurationEvent,
            // which also reaches configurationEvent here.
            configuration.update(properties);
        } catch (ServiceNotFoundException | IOException ex) {
            // Unlike a failed read, a failed write reaches the caller as an IllegalStateException.
            throw new IllegalStateException("Failed to store '" + key + "' in the configuration " + PID, ex);
        }
    }

    private boolean getBoolean(String key, boolean defaultValue) {
        Object value = getValue(key);
        // parseBoolean gives true only for "true" in any letter case, so "yes" or "1" read as
        // false rather than as the default.
        return value == null ? defaultValue : Boolean.parseBoolean(value.toString());
    }

    @Override
    public String getSystemPropertyValueAsString(String key, String defaultValue) {
        Object value = getValue(key);
        return value == null ? defaultValue : value.toString();
    }

    @Override
    public int getSystemPropertyValueAsInt(String key, int defaultValue) {
        Object value = getValue(key);
        // Surrounding blanks are trimmed, but other text such as "10s" makes parseInt throw
        // NumberFormatException.
        return value == null ? defaultValue : Integer.parseInt(value.toString().trim());
    }

    /**
     * Made once and kept in the configuration.
     */
    @Override
    public synchronized String getServerUUID() {
        // The method is synchronized so that two first calls cannot make and store two different
        // UUIDs.
        String serverUUID = getSystemPropertyValueAsString(KEY_SERVER_UUID, null);
        if (serverUUID == null) {
            serverUUID = UUID.randomUUID().toString();
            // The new id is stored, so later calls read the same value back from the
            // configuration.
            setValue(KEY_SERVER_UUID, serverUUID);
        }
        return serverUUID;
    }

    @Override
    public String getBpcName() {
        return getSystemPropertyValueAsString(KEY_NAME, "bpc");
    }

    @Override
    public boolean isMaintenanceModeEnabled() {
        return getBoolean(KEY_MAINTENANCE_MODE_ENABLED, false);
    }

    @Override
    public void setMaintenanceModeEnabled(boolean enabled) {
        synchronized (this) {
            // written here, so not told again as a change of the configuration
            maintenanceModeEnabled = enabled;
        }
        setValue(KEY_MAINTENANCE_MODE_ENABLED, enabled);
    }

    @Override
    public String getMaintenanceModeMessage() {
        return getSystemPropertyValueAsString(KEY_MAINTENANCE_MODE_MESSAGE, null);
    }

    @Override
    public long getMaintenanceModeFileSystemLimitInMB() {
        // The default is 1024 MB; a stored value must be a whole number of megabytes.
        return getSystemPropertyValueAsInt(KEY_MAINTENANCE_MODE_FILE_SYSTEM_LIMIT_IN_MB, 1024);
    }

    @Override
    public boolean isForceLocalIdentityProviderEnabled() {
        return getBoolean(KEY_FORCE_LOCAL_IDENTITY_PROVIDER_ENABLED, false);
    }

    @Override
    public boolean isAvailableForReplication() {
        // Unlike the other flags, availability for replication defaults to true.
        return getBoolean(KEY_AVAILABLE_FOR_REPLICATION, true);
    }

    @Override
    public int getSystemCheckerIntervalInSeconds() {
        // An unset value gives an interval of 60 seconds.
        return getSystemPropertyValueAsInt(KEY_SYSTEM_CHECKER_INTERVAL_IN_SECONDS, 60);
    }
}
