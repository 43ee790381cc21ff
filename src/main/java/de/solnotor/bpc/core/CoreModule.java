/*
 * Runs the core backend module: it holds the core module configuration, the active identity
 * provider and this server's master or slave role, and it reacts to OSGi events. The constructor
 * builds service trackers and registers inner event handlers, and most work then flows from those
 * handlers into shared methods that refresh data sources, identity providers, license details and
 * OpenSearch index templates. setConfiguration swaps in the stored configuration after
 * construction, and destroy tears everything down in reverse. Maintenance mode changes write a
 * flag, fire an acknowledge event, wait on a latch that acknowledged events count down, and then
 * tell clients. Identity provider swaps share one static lock, and refresh failures are kept in a
 * short list of timestamped exceptions.
 */
package de.solnotor.bpc.core;

import de.solnotor.bpc.api.AbstractBackendModuleLoadedAndAutoCreateModuleInstancesDoneEventHandler;
import de.solnotor.bpc.api.AbstractBackendModuleLoadedEventHandler;
import de.solnotor.bpc.api.AbstractEventHandler;
import de.solnotor.bpc.api.AbstractMaintenanceModeAcknowledgeEventHandler;
import de.solnotor.bpc.api.AbstractSettingUpdatedEventHandler;
import de.solnotor.bpc.api.AbstractSettingsUpdatedEventHandler;
import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.Checker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.License;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.auditlog.UserAuditLog;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.idp.IdentityProvider;
import de.solnotor.bpc.api.backup.BackupSnapshotInfo;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.db.PaxJdbcConfigurationUpdatedInfo;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.identityManagement.IdentityManager;
import de.solnotor.bpc.api.identityManagement.IdentityManagerPlaceholder;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.backendconnections.BackendConnections;
import de.solnotor.bpc.core.apikey.APIKeys;
import de.solnotor.bpc.core.apikey.APIKeysChecker;
import de.solnotor.bpc.core.auth.IdentityProviderChecker;
import de.solnotor.bpc.core.auth.IdentityProviderConfiguration;
import de.solnotor.bpc.core.auth.UnsupportedIdentityProviderOperationsFallbackHandler;
import de.solnotor.bpc.core.auth.idp.IdentityProviderWithUnsupportedOperationsFallbackHandler;
import de.solnotor.bpc.core.auth.jaas.JaasProvider;
import de.solnotor.bpc.core.auth.oidc.KeycloakIdentityProvider;
import de.solnotor.bpc.core.auth.oidc.OidcIdentityProvider;
import de.solnotor.bpc.core.db.DataSourceSettings;
import de.solnotor.bpc.core.exception.TimestampedException;
import de.solnotor.bpc.core.license.LicenseService;
import de.solnotor.bpc.core.lookupjoins.LookupJoinsManager;
import de.solnotor.bpc.core.opensearch.ModuleManagerImpl;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServerDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServersDTO;
import de.solnotor.bpc.opensearch.plugin.dto.IndexOperationDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ServerStateInfoDTO;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.SetAsMasterServerWebsocketMessage;
import de.solnotor.bpc.util.DictionaryUtil;
import de.solnotor.bpc.util.StringUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.ws.rs.core.HttpHeaders;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Acts both as the module registered with the module manager and as a listener on its own
 * configuration; the listener role only reacts to changes of the 'apiKeys' setting.
 */
public final class CoreModule implements de.solnotor.bpc.api.Module, PropertyChangeListener {

    private static final Logger LOG = Logger.getLogger(CoreModule.class.getName());
    public static final String MODULE_ID = "_core";
    public static final String MODULE_NAME = "Core Services";
    public static final String SETTING_REST_BASE_URL = "baseUrl";
    public static final String SETTING_REST_MODULE_URL = "moduleUrl";
    public static final String SETTING_MODULE_NAME = "module_name";
    public static final String SETTING_MODULE_ICON_CLASS = "module_iconCls";
    public static final String SETTING_MODULE_RESTRICTED_ACCESS = "module_restrictInstanceAccess";
    public static final String SETTING_MODULE_FORCE_LOAD = "moduleForceLoad";
    public static final String SETTING_MODULEHEADER_ENABLED = "moduleHeader_enabled";
    public static final String SETTING_MODULEHEADER_DESCRIPTION = "moduleHeader_description";
    public static final String SETTING_LICENCED_MODULES = "licencedModules";
    public static final String SETTING_LICENSE_NOTIFICATIONS = "licenseNotifications";
    public static final String SETTING_THEME_NAME = "theme_name";
    public static final String AVAILABLE_THEMES = "themes_available";
    public static final String SETTING_LOGIN_SHOWTENANT = "login_showTenant";
    public static final String SETTING_LOGIN_TENANT = "login_tenantDefaultValue";
    public static final String SETTING_LOGIN_WELCOMEMSG = "login_welcomeMsg";
    public static final String SETTING_LOGIN_TITLE = "login_title";
    public static final String SETTING_LOGIN_SHOW_PW_RESET = "login_showReset";
    public static final String SETTING_WELCOMENOTIFICATION = "welcomeNotification";
    public static final String SETTING_BROWSER_TITLE = "browser_title";
    public static final String SETTING_BROWSER_FAV_ICON = "gui_favIcon";
    public static final String SETTING_LOGIN_DEFAULTLANGUAGE = "login_defaultLanguage";
    public static final String SETTING_LOGIN_SHOWLANGUAGESELECTOR = "login_showLanguageSelector";
    public static final String SETTING_LOGIN_REDIRECT_URL = "login_redirectUrl";
    public static final String SETTING_CLIENT_PATH = "clientPath";
    public static final String SETTING_CUSTOM_TRANSLATIONS = "customTranslations";
    public static final String SETTING_DEPLOYMENT = "deployment";
    public static final String SETTING_TRANSLATIONS_FALLBACK_LANGUAGE = "translationsFallbackLanguage";
    public static final String SETTING_IDENTITY_PROVIDER_BACKENDCONNECTION = "identityProviderBackendConnection";
    public static final String SETTING_BPC_BASE_URL = "bpcBaseUrl";
    public static final String SETTING_INDEX_CREATION_SETTINGS = "indexCreationSettings";
    public static final String SETTING_INDEX_TEMPLATES = "indexTemplates";
    public static final String SETTING_INDEX_DYNAMIC_TEMPLATES = "indexDynamicTemplates";
    public static final String INDEX_TEMPLATES_NAME_PREFIX = "bpc:";
    public static final String SETTING_BPC_CONFIGURATION_BACKUP_ON_CHANGES = "bpcConfigurationBackup_onChanges";
    public static final String SETTING_BACKUP_JOBS = "backupJobs";
    public static final String SETTING_BACKUP_REPOSITORY = "backupRepository";
    public static final String SETTING_COOKIE_BANNER_TEXT = "cookie_bannerText";
    public static final String SETTING_COOKIE_SHOW_BANNER = "cookie_showBanner";
    public static final String CSRF_TOKEN_NAME = "X-Csrf-Token";
    public static final String CORE_CONFIGURATION_ENCRYPTION_KEY = "de.solnotor.bpc.core.encryption.key";
    public static final String DEFAULT_ENCRYPTION_KEY = "<DEFAULT_ENCRYPTION_KEY>";

    /**
     * The EVENT_PROPERTY_NAME constants are event property keys; the OpenSearch plugin handlers
     * below pick events by checking whether one of these keys is present, so renaming one changes
     * which handler fires.
     */
    public static final String EVENT_PROPERTY_NAME_BROADCAST_OPENSEARCH_WEBSOCKET_MESSAGE = "BroadcastMessage"; //value type: BroadcastWebsocketMessage
    public static final String EVENT_PROPERTY_NAME_INDEX_OPERATION = "IndexOperation"; //value type: IndexOperationDTO
    public static final String EVENT_PROPERTY_NAME_INDEX_DELETED = "IndexDeleted";
    public static final String EVENT_PROPERTY_NAME_SET_AS_MASTER_SERVER = "SetAsMasterServer"; //value type: SetAsMasterServerWebsocketMessage

    /**
     * Taken from the module bundle in the constructor and reused by every tracker, the event
     * registration and the JMX restart lookup.
     */
    private final BundleContext bundleContext;
    private Bundle moduleBundle;
    private ModuleConfiguration moduleConfiguration;
    private IdentityProvider identityProvider;
    private ModuleManager moduleManager;
    /**
     * Null until the first failure is recorded; keepAsLastOccurredException creates it and caps
     * its size.
     */
    private List<TimestampedException> lastOccurredExceptions;

    /**
     * Set and cleared only by the OpenSearch plugin handlers; it gates lookup joins refreshes and
     * is reported in every server state message.
     */
    private boolean masterServer = false;

    //SERVICES
    private final BpcServicesTracker<LookupJoinsManager> lookupJoinsManagerTracker;
    private final BpcServicesTracker<DatabaseManager> databaseManagerTracker;
    private final BpcServicesTracker<EventManager> eventManagerTracker;
    private final BpcServicesTracker<BackupManager> backupManagerTracker;
    private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
    private final BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;
    private final BpcServicesTracker<LicenseService> licenseServiceTracker;
    private final BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker;
    private final BpcServicesTracker<ConfigurationAdmin> configurationAdminTracker;

    /**
     * Owns every inner handler registered in the constructor; destroy unregisters them all in one
     * call.
     */
    private final EventRegistration eventRegistration;
    /**
     * Non-null only while enableMaintenanceMode or disableMaintenanceMode is waiting for
     * acknowledgements; its presence is what makes a second concurrent update return early and
     * what lets acknowledged events count down.
     */
    private CountDownLatch maintenanceModeLatch;
    /**
     * Static, so it is shared by every CoreModule instance in the class loader; all reads and
     * writes of identityProvider go through it, and refreshIdentityProvider holds it for the whole
     * swap.
     */
    private static final Object IDENTITY_PROVIDER_LOCK = new Object();

    /**
     * The three checkers stay null until CoreModuleLoadedEventHandler sees this instance loaded;
     * destroy passes them to Checker.stop as they are.
     */
    private IdentityProviderChecker identityProviderChecker;
    private APIKeysChecker apiKeysChecker;
    private SystemChecker systemChecker;

    /**
     * The module bundle must be assigned before getDefaultConfiguration runs, because that method
     * reads the defaults file through getModuleBundle(); the defaults serve only until
     * setConfiguration supplies the stored configuration.
     */
    public CoreModule(ModuleManager moduleManager, Bundle moduleBundle) {
        LOG.info("CoreModule");
        this.moduleManager = moduleManager;
        this.moduleBundle = moduleBundle;
        moduleConfiguration = getDefaultConfiguration();
        bundleContext = moduleBundle.getBundleContext();
        licenseServiceTracker = new BpcServicesTracker<>(bundleContext, LicenseService.class);
        openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
        lookupJoinsManagerTracker = new BpcServicesTracker<>(bundleContext, LookupJoinsManager.class);
        databaseManagerTracker = new BpcServicesTracker<>(bundleContext, DatabaseManager.class);
        eventManagerTracker = new BpcServicesTracker<>(bundleContext, EventManager.class);
        backupManagerTracker = new BpcServicesTracker<>(bundleContext, BackupManager.class);
        coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
        clientSessionManagerTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class);
        configurationAdminTracker = new BpcServicesTracker<>(bundleContext, ConfigurationAdmin.class);
        eventRegistration = new EventRegistration(bundleContext);

        // Registration order does not decide delivery order; each handler filters its own events,
        // several by the module id, module instance type or setting names given here.
        eventRegistration.forMaintenanceModeConfigPropertyChangedEvents(new MaintenanceModeConfigPropertyChangedEventHandler());
        eventRegistration.forMaintenanceModeAcknowledgeEvents(new MaintenanceModeAcknowlegeEventHandler(bundleContext));
        eventRegistration.forMaintenanceModeAcknowledgedEvents(new MaintenanceModeAcknowledgedEventHandler());
        eventRegistration.forForceLocalIdentityProviderEvents(new ForceLocalIdentityProviderEventHandler());

        //OpenSearch plugin events
        eventRegistration.forOpenSearchPluginEvents(new OpenSearchBpcPluginWebsocketConnectedEventHandler());
        eventRegistration.forOpenSearchPluginEvents(new OpenSearchBpcPluginWebsocketDisconnectedEventHandler());
        eventRegistration.forOpenSearchPluginEvents(new OpenSearchBpcPluginSetAsMasterOrSlaveClusterMessageEventHandler());
        eventRegistration.forOpenSearchPluginEvents(new OpenSearchBpcPluginIndexOperationEventHandler());
        eventRegistration.forOpenSearchPluginEvents(new OpenSearchBpcPluginBroadcastWebsocketMessageEventHandler());

        //DataSource events
        eventRegistration.forModuleInstanceUpdatedEvents("backendconnection", "data_source", new DataSourceUpdatedEventHandler());
        eventRegistration.forModuleInstanceDeletedEvents("backendconnection", "data_source", new DataSourceDeletedEventHandler());

        //Identity Provider events
        eventRegistration.forModuleUpdatedEvents(MODULE_ID, SETTING_IDENTITY_PROVIDER_BACKENDCONNECTION, new IdentityProviderBackendConnectionUpdatedEventHandler());
        eventRegistration.forModuleInstanceUpdatedEvents("backendconnection", "identity_provider", new IdentityProviderUpdatedEventHandler());
        eventRegistration.forModuleInstanceDeletedEvents("backendconnection", "identity_provider", new IdentityProviderDeletedEventHandler());

        // License events
        eventRegistration.forModuleUpdatedEvents(MODULE_ID, SETTING_LICENCED_MODULES, new LicensedModulesSettingUpdatedEventHandler());
        eventRegistration.forBackendModuleLoadedAndAutoCreateModuleInstancesDoneEvents("backendconnection", new BackendConnectionsModuleLoadedAndAutoCreateModuleInstancesDoneEventHandler());
        eventRegistration.forLicenseChangedEvents(new LicenseChangedEventHandler());

        // Other
        eventRegistration.forModuleUpdatedEvents(MODULE_ID, new FrontendUrlRelatedSettingsUpdatedEventHandler());
        eventRegistration.forBackendModuleLoadedEvents(MODULE_ID, new CoreModuleLoadedEventHandler());
    }

    @Override
    public void destroy() {
        LOG.info("destroy");
        Checker.stop(identityProviderChecker);
        Checker.stop(apiKeysChecker);
        Checker.stop(systemChecker);
        BpcServicesTracker.stopAll(this);

        eventRegistration.unregisterAllEventHandler();

        if (identityProvider != null) {
            identityProvider.destroy();
        }

        // The listener is removed before the configuration is destroyed, so no property change can
        // reach this module while the configuration is being torn down; the field is then nulled.
        if (moduleConfiguration != null) {
            moduleConfiguration.removePropertyChangeListener(this);
            moduleConfiguration.destroy();
            moduleConfiguration = null;
        }

        moduleManager = null;
    }

    public boolean isMasterServer() {
        return masterServer;
    }

    public void setMasterServer(boolean masterServer) {
        this.masterServer = masterServer;
    }

    @Override
    public Bundle getModuleBundle() {
        return moduleBundle;
    }

    @Override
    public void setModuleBundle(Bundle moduleBundle) {
        this.moduleBundle = moduleBundle;
    }

    /**
     * Any failure, including a missing CoreBundleConfiguration service, yields false, so a missing
     * service makes the identity provider logic use the configured provider instead of the forced
     * local one.
     */
    public boolean isForceLocalIdentityProviderEnabled() {
        LOG.fine("isForceLocalIdentityProviderEnabled");
        try {
            return coreBundleConfigurationTracker.getService().isForceLocalIdentityProviderEnabled();
        } catch (Throwable ex) {
            LOG.log(Level.SEVERE, "Could not get the core configuration to read the force local identity provider value.", ex);
            return false;
        }
    }

    /**
     * Falls back to false on any failure; the enable and disable guards use this value, so an
     * unreachable configuration makes enabling proceed and disabling with a config write return
     * early.
     */
    public boolean isMaintenanceModeEnabled() {
        LOG.fine("isMaintenanceModeEnabled");
        try {
            return coreBundleConfigurationTracker.getService().isMaintenanceModeEnabled();
        } catch (Throwable ex) {
            LOG.log(Level.SEVERE, "Could not get the core bundle configuration to read the maintenance mode status.", ex);
            return false;
        }
    }

    /**
     * True only between creating the latch and the finally blocks that clear it in
     * enableMaintenanceMode or disableMaintenanceMode.
     */
    public boolean isMaintenanceModeUpdateAlreadyRunning() {
        return maintenanceModeLatch != null;
    }

    /**
     * Counts the EventHandler services whose event.topics property matches the acknowledge topic;
     * this count becomes the latch size, so each such handler is expected to send one acknowledged
     * event back.
     */
    private int getNumberOfModulesSupportingMaintenanceMode() {
        LOG.info("getNumberOfModulesSupportingMaintenanceMode");
        int result = 0;
        try {
            BundleContext bundleContext = getModuleBundle().getBundleContext();
            // The filter must match the exact topic string fired in enableMaintenanceMode and
            // disableMaintenanceMode; a handler registered with a wildcard topic would not match
            // this filter and would not be counted.
            Collection<ServiceReference<EventHandler>> serviceReferences = bundleContext.getServiceReferences(EventHandler.class, "(event.topics=de/solnotor/bpc/core/maintenanceMode/acknowledge)");
            if (serviceReferences != null) {
                for (ServiceReference<EventHandler> serviceReference : serviceReferences) {
                    result++;
                    // The service is fetched only to log it and released right away with
                    // ungetService, so counting leaves no service usage behind.
                    LOG.info("Found maintenance mode handler: " + bundleContext.getService(serviceReference));
                    bundleContext.ungetService(serviceReference);
                }
            } else {
                LOG.log(Level.SEVERE, "Hey BPC developer, there is an error in your get service references filter (CoreModule.getNumberOfModulesSupportingMaintenanceMode)! ;-)");
            }
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to get the number of modules supporting the maintenance mode", ex);
            result = 0;
        }
        return result;
    }

    /**
     * When writeToConfigIsNecessary is false the config already holds the new value, as for a
     * config property change event, so the already-enabled check is skipped and only the
     * acknowledge round and client notice run.
     */
    public void enableMaintenanceMode(boolean writeToConfigIsNecessary) {
        LOG.info("enableMaintenanceMode writeToConfigIsNecessary=" + writeToConfigIsNecessary);
        if (maintenanceModeLatch != null) {
            LOG.info("Nothing to do. Still waiting for modules to accept the maintenance mode status update!");
        } else if (writeToConfigIsNecessary && isMaintenanceModeEnabled()) {
            LOG.info("Nothing to do. The maintenance mode is already enabled!");
        } else {
            long startTimeMillis = System.currentTimeMillis();
            try {
                int numberOfModulesSupportingMaintenanceMode = getNumberOfModulesSupportingMaintenanceMode();
                // Example: with three counted handlers the latch starts at 3, and await returns
                // once three acknowledged events arrive or after 60 seconds, whichever comes
                // first; with 0 handlers await returns immediately.
                maintenanceModeLatch = new CountDownLatch(numberOfModulesSupportingMaintenanceMode);

                //1. Set the maintenance mode enabled in the config if necessary
                if (writeToConfigIsNecessary) {
                    // The config flag is written before the acknowledge event fires, so modules
                    // reacting to it can already read the new state.
                    coreBundleConfigurationTracker.getService().setMaintenanceModeEnabled(true);
                }

                //2. Inform all modules (which are providing a maintenance mode acknowledgement event handler) about the maintenance mode change (enabled) and wait for their acknowledgements (with a time out).
                eventManagerTracker.getService().fireEvent("de/solnotor/bpc/core/maintenanceMode/acknowledge", "enabled", true);
                try {
                    LOG.info("Maintenance mode enabled ... now waiting for " + numberOfModulesSupportingMaintenanceMode + " acknowledgement events");
                    // The boolean returned by await is not checked, so a timeout is handled like
                    // full acknowledgement and the method continues after at most 60 seconds.
                    maintenanceModeLatch.await(60, TimeUnit.SECONDS); //Wait at most 60 seconds for the acknowledgements
                    LOG.info("Maintenance mode enabled ... waited " + (System.currentTimeMillis() - startTimeMillis) + " ms for all acknowledgements");
                } catch (InterruptedException e) {
                    //NOP
                } finally {
                    maintenanceModeLatch = null;
                }

            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Could not enable the maintenance mode.", ex);
            } finally {
                // Also after a failure before the wait, so that later updates are not refused.
                maintenanceModeLatch = null;
                try {
                    //3. Inform the frontends/clients about the maintenance mode change (enabled)
                    eventManagerTracker.getService().fireEvent("de/solnotor/bpc/core/maintenanceMode", "enabled", coreBundleConfigurationTracker.getService().isMaintenanceModeEnabled());
                } catch (ServiceNotFoundException ex) {
                    LOG.log(Level.SEVERE, "Failed to inform the frontends about the maintenance mode state.", ex);
                }
            }
        }
    }

    /**
     * Mirrors enableMaintenanceMode with false; the guard returns early only when a config write
     * is requested and the mode is already off.
     */
    public void disableMaintenanceMode(boolean writeToConfigIsNecessary) {
        LOG.info("disableMaintenanceMode writeToConfigIsNecessary=" + writeToConfigIsNecessary);
        if (maintenanceModeLatch != null) {
            LOG.info("Nothing to do. Still waiting for modules to accept the maintenance mode status update!");
        } else if (writeToConfigIsNecessary && !isMaintenanceModeEnabled()) {
            LOG.info("Nothing to do. The maintenance mode is not enabled!");
        } else {
            long startTimeMillis = System.currentTimeMillis();
            try {
                int numberOfModulesSupportingMaintenanceMode = getNumberOfModulesSupportingMaintenanceMode();
                // Example: with two counted handlers the latch starts at 2; one acknowledgement
                // and a 60 second timeout still end the wait, and the latch is then cleared.
                maintenanceModeLatch = new CountDownLatch(numberOfModulesSupportingMaintenanceMode);

                //1. Set the maintenance mode disabled in the config if necessary
                if (writeToConfigIsNecessary) {
                    // Writing false before the acknowledge event lets modules read the disabled
                    // state when they react.
                    coreBundleConfigurationTracker.getService().setMaintenanceModeEnabled(false);
                }

                //2. Inform all modules (which are providing a maintenance mode acknowledgement event handler) about the maintenance mode change (disabled) and wait for their acknowledgements (with a time out).
                eventManagerTracker.getService().fireEvent("de/solnotor/bpc/core/maintenanceMode/acknowledge", "enabled", false);
                try {
                    LOG.info("Maintenance mode disabled ... now waiting for " + numberOfModulesSupportingMaintenanceMode + " acknowledgement events");
                    maintenanceModeLatch.await(60, TimeUnit.SECONDS); //Wait at most 60 seconds for the acknowledgements
                    LOG.info("Maintenance mode disabled ... waited " + (System.currentTimeMillis() - startTimeMillis) + " ms for all acknowledgements");
                } catch (InterruptedException e) {
                    //NOP
                } finally {
                    maintenanceModeLatch = null;
                }

            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Could not disable the maintenance mode.", ex);
            } finally {
                // Also after a failure before the wait, so that later updates are not refused.
                maintenanceModeLatch = null;
                try {
                    //3. Inform the frontends/clients about the maintenance mode change (disabled)
                    eventManagerTracker.getService().fireEvent("de/solnotor/bpc/core/maintenanceMode", "enabled", coreBundleConfigurationTracker.getService().isMaintenanceModeEnabled());
                } catch (ServiceNotFoundException ex) {
                    LOG.log(Level.SEVERE, "Failed to inform the frontends about the maintenance mode state.", ex);
                }
            }
        }
    }

    /**
     * Unlike the boolean readers above, this one lets ServiceNotFoundException reach the caller
     * instead of returning a default.
     */
    public long getMaintenanceModeFileSystemLimitInMB() throws ServiceNotFoundException {
        LOG.info("getMaintenanceModeFileSystemLimitInMB");
        return coreBundleConfigurationTracker.getService().getMaintenanceModeFileSystemLimitInMB();
    }

    @Override
    public ModuleConfiguration getDefaultConfiguration() {
        LOG.info("getDefaultConfiguration");
        return ModuleConfigurationBuilder.newInstance()
                .withModuleId(getModuleId())
                .addSortableGroupedSettingsFromFile(getModuleBundle(), "defaults/core/default_module_settings.json")
                .build();
    }

    @Override
    public String getModuleId() {
        return MODULE_ID;
    }

    @Override
    public String getModuleName() {
        return MODULE_NAME;
    }

    @Override
    public void setConfiguration(ModuleConfiguration moduleConfiguration) {
        LOG.info("setConfiguration");
        ModuleConfiguration oldModuleConfiguration = this.moduleConfiguration;
        if (oldModuleConfiguration != null) {
            oldModuleConfiguration.removePropertyChangeListener(this);
        }

        moduleConfiguration.addPropertyChangeListener(this);
        this.moduleConfiguration = moduleConfiguration;

        // After the swap the three refreshes run in sequence; each catches its own failures and
        // records them, so one failing refresh does not stop the next.
        refreshDataSources();
        refreshOpenSearchIndexTemplates(moduleConfiguration);
        updateLicenseSettingToPreventManipulation();
    }

    @Override
    public ModuleConfiguration getConfiguration() {
        LOG.fine("getConfiguration");
        return moduleConfiguration;
    }

    /**
     * Reads under the shared lock, so a caller never sees a provider while refreshIdentityProvider
     * is between destroying the old one and assigning the new one.
     */
    public IdentityProvider getIdentityProvider() {
        LOG.finest("getIdentityProvider");
        synchronized (IDENTITY_PROVIDER_LOCK) {
            return this.identityProvider;
        }
    }

    /**
     * Returns the identity provider as {@link IdentityManager} or a placeholder IMD.
     *
     * Notice: Just use this (IMD exclusive) when really needed and
     * use {@link #getIdentityProvider() } if possible.
     */
    public IdentityManager getIdentityManager() {
        LOG.finest("getIdentityManager");
        synchronized (IDENTITY_PROVIDER_LOCK) {
            // Only providers that implement IdentityManager are returned as such; all others,
            // including a null provider, yield the shared placeholder instance.
            if (identityProvider instanceof IdentityManager) {
                return (IdentityManager) identityProvider;
            }
            return IdentityManagerPlaceholder.getInstance();
        }
    }

    @Override
    public ModuleManager getModuleManager() {
        return moduleManager;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        LOG.info("Got a property change event: " + evt);
        if (evt.getSource() instanceof ModuleConfiguration
                && ("apiKeys".equalsIgnoreCase(evt.getPropertyName()))) {
            //Check if we must/can adjust/set the IDs of the API keys
            Object newValue = evt.getNewValue();
            if (newValue instanceof Setting) {
                Setting setting = (Setting) newValue;
                if (APIKeys.fixApiKeyIDs(setting)) {
                    try {
                        // The adjusted setting goes back through getConfiguration(), so the write
                        // lands in the configuration currently held, which is normally the source
                        // of the event.
                        getConfiguration().updateSetting(setting);
                    } catch (SettingException ex) {
                        LOG.log(Level.SEVERE, "Failed to fix/adjust the IDs of API keys.", ex);
                    }
                }
            }
        }
    }

    /**
     * Returns the live list, not a copy, and null when no exception has been recorded yet.
     */
    public List<TimestampedException> getLastOccurredExceptions() {
        return lastOccurredExceptions;
    }

    /**
     * Synchronized because refreshes run from constructor time, setConfiguration and several event
     * threads.
     */
    private synchronized void keepAsLastOccurredException(TimestampedException timestampedException) {
        LOG.info("keepAsLastOccurredException timestampedException=" + timestampedException);
        if (lastOccurredExceptions == null) {
            lastOccurredExceptions = new ArrayList<>();
        }

        lastOccurredExceptions.add(timestampedException);

        // Trims after adding while the size is 12 or more, so at most 11 entries remain; example:
        // 11 stored entries plus a new one make 12, the oldest is removed and 11 are left.
        while (lastOccurredExceptions.size() >= 12) {
            lastOccurredExceptions.remove(0);
        }
    }

    /**
     * Collects the PAX JDBC data source configurations from all data source backend connections
     * and passes the whole list each time, so the database manager receives every data source
     * together rather than a single change.
     */
    private void refreshDataSources() {
        LOG.info("refreshDataSources");
        try {
            List<Map<String, Object>> paxJdbcDataSourceConfigurations = DataSourceSettings.getAllPaxJdbcDataSourceConfigurations(moduleManager);
            PaxJdbcConfigurationUpdatedInfo configUpdatedInfo = databaseManagerTracker.getService().createOrUpdateDataSourcesByUsingPaxJdbcConfigurations(paxJdbcDataSourceConfigurations);
            LOG.info("refreshDataSources result: " + configUpdatedInfo);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Database sources processing failed.", ex);
            keepAsLastOccurredException(new TimestampedException(ex));
        }
    }

    /**
     * Check the moduleConfiguration to get index templates in order to
     * refresh/add them to the OpenSearch cluster.
     *
     */
    private void refreshOpenSearchIndexTemplates(ModuleConfiguration moduleConfiguration) {
        LOG.info("refreshOpenSearchTemplates moduleConfiguration=...");
        try {
            Setting indexTemplatesSetting = moduleConfiguration.getSetting(SETTING_INDEX_TEMPLATES);
            OpenSearchService oss = openSearchServiceTracker.getService();
            oss.refreshOpenSearchIndexTemplates(indexTemplatesSetting);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "OpenSearch templates refreshing failed.", ex);
            keepAsLastOccurredException(new TimestampedException(ex));
        }
    }

    /**
     * Static entry point for callers that only hold a BundleContext; it opens a short-lived
     * ModuleManager tracker in try-with-resources, looks up the core module by its id and
     * delegates to the instance method, closing the tracker afterwards.
     */
    public static IdentityProviderConfiguration getCurrentIdentityProviderConfiguration(BundleContext bundleContext) throws ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {
        try (BpcServicesTracker<ModuleManager> moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class)) {
            CoreModule coreModule = ((CoreModule) moduleManagerTracker.getService().getModuleById(CoreModule.MODULE_ID));
            return coreModule.getCurrentIdentityProviderConfiguration();
        }
    }

    /**
     * Resolves the backend connection id from the core setting and returns that connection's
     * identity provider configuration; lookup failures propagate as the declared exceptions.
     */
    public IdentityProviderConfiguration getCurrentIdentityProviderConfiguration() throws ModuleNotFoundException, ModuleInstanceNotFoundException {
        String identityProviderBackendConnectionId = moduleConfiguration.getSettingValue(CoreModule.SETTING_IDENTITY_PROVIDER_BACKENDCONNECTION).asString();
        return BackendConnections.getIdentityProviderConfiguration(moduleManager, identityProviderBackendConnectionId);
    }

    /**
     * Returns true only when no provider is set, local mode is not forced, a backend connection id
     * is configured and its configuration resolves to non-null; every other case, including lookup
     * failures, returns false.
     */
    public boolean shouldTryToRefreshIdentityProvider() {
        LOG.info("shouldTryToRefreshIdentityProvider");
        synchronized (IDENTITY_PROVIDER_LOCK) {
            if (isForceLocalIdentityProviderEnabled()) {
                LOG.info("shouldTryToRefreshIdentityProvider: Not necessary, forced local identity provider is active");
                return false;
            }
            if (identityProvider == null) {
                try {
                    // Runs only while no provider exists, so the configuration lookup happens just
                    // in that case; once a provider is set the method returns false without
                    // touching the backend connections.
                    String idpBackendConnectionId = (String) moduleConfiguration.getSetting(SETTING_IDENTITY_PROVIDER_BACKENDCONNECTION).getValue();
                    if (StringUtil.isNullOrEmpty(idpBackendConnectionId)) {
                        LOG.info("shouldTryToRefreshIdentityProvider: Not necessary, the identity provider backend connection ID is not set.");
                        return false;
                    }
                    IdentityProviderConfiguration idpConfiguration = BackendConnections.getIdentityProviderConfiguration(moduleManager, idpBackendConnectionId);
                    if (idpConfiguration != null) {
                        return true; //a configuration is accessible
                    }
                    LOG.info("shouldTryToRefreshIdentityProvider: Not necessary, the identity provider backend connection configuration is somehow 'null'.");
                    return false;
                } catch (Exception ex) {
                    LOG.info("shouldTryToRefreshIdentityProvider: Not necessary, failed to get the identity provider backend connection configuration.");
                    return false;
                }
            }
            LOG.info("shouldTryToRefreshIdentityProvider: Not necessary, a identity provider is already set.");
            return false;
        }
    }

    /**
     * Refreshes the {@link IdentityProvider} depending on the
     * {@link CoreModule#SETTING_IDENTITY_PROVIDER_BACKENDCONNECTION}
     * configuration or falls back to the karaf/local {@link IdentityProvider}.
     */
    public void refreshIdentityProvider() {
        // The whole swap runs under the shared lock, so concurrent events such as a setting update
        // and a module loaded event cannot build two providers at once.
        LOG.info("refreshIdentityProvider");
        synchronized (IDENTITY_PROVIDER_LOCK) {
            try {
                IdentityProvider idp;
                BundleContext bundleContext = getModuleBundle().getBundleContext();
                IdentityProviderConfiguration idpConfiguration;
                String idpName;
                String idpUrl;
                Map<String, Object> idpConfig;
                int idpSessionExpirationMinutes;

                //1. get the IDP identity provider configuration
                if (isForceLocalIdentityProviderEnabled()) {
                    LOG.warning("Forced local identity provider, using JAAS with realm 'karaf'");
                    idpConfiguration = null;
                } else {
                    try {
                        String idpBackendConnectionId = (String) moduleConfiguration.getSetting(SETTING_IDENTITY_PROVIDER_BACKENDCONNECTION).getValue();
                        // An empty or null id means no external provider is configured; this case
                        // and any lookup failure both lead to the step 2 fallback.
                        if (!StringUtil.isNullOrEmpty(idpBackendConnectionId)) {
                            idpConfiguration = BackendConnections.getIdentityProviderConfiguration(moduleManager, idpBackendConnectionId);
                        } else {
                            LOG.warning("No identity provider backend connection ID set. Going to use the local/karaf IDP as fallback.");
                            idpConfiguration = null;
                        }
                    } catch (Exception ex) {
                        LOG.log(Level.SEVERE, "Failed to get the identity provider backend connection. Going to use the local/Karaf IDP as fallback.", ex);
                        idpConfiguration = null;
                    }
                }

                //2. Check if we shall use our fallback local/Karaf IDP
                if (idpConfiguration == null) {
                    try {
                        // Uses the 'idp_karaf' backend connection only if its provider name is
                        // 'karaf' in any letter case; if the lookup returns null, calling
                        // getIdentityProviderName throws and the catch below also leaves the
                        // configuration null.
                        idpConfiguration = BackendConnections.getIdentityProviderConfiguration(moduleManager, "idp_karaf");
                        if (!"karaf".equalsIgnoreCase(idpConfiguration.getIdentityProviderName())) {
                            idpConfiguration = null; //Something is wrong with our automatically initialized idp configuration
                        }
                    } catch (Exception ex) {
                        LOG.log(Level.SEVERE, "Strange, failed to get the automatically created identity provider backend connection 'idp_karaf'. Going to use the local/Karaf IDP as fallback anyway.", ex);
                        idpConfiguration = null;
                    }
                }

                //3. Get/set the required data
                if (idpConfiguration != null) {
                    idpName = idpConfiguration.getIdentityProviderName();
                    idpUrl = idpConfiguration.getIdentityProviderUrl();
                    idpConfig = idpConfiguration.getSpecificConfigurationAsMap();
                    idpSessionExpirationMinutes = idpConfiguration.getSessionExpirationInMinutes();
                } else {
                    idpName = "karaf";
                    idpUrl = null;
                    idpConfig = null;
                    idpSessionExpirationMinutes = 480;
                }                

                //4. Initialize and set the new/refreshed identity provider
                try {
                    // The switch on the name is case-sensitive, so 'OIDC' falls into the JAAS
                    // branch and is used as a realm name, while the 'local' test below ignores
                    // case; a null name makes the switch throw, which the catch turns into the
                    // karaf JAAS fallback.
                    switch (idpName) {
                        case "oidc":
                            idp = new OidcIdentityProvider(bundleContext, idpUrl, idpConfig, idpSessionExpirationMinutes);
                            break;
                        case "keycloak":
                            idp = new KeycloakIdentityProvider(bundleContext, idpUrl, idpConfig, idpSessionExpirationMinutes);
                            break;
                        default:
                            String loginContextId;
                            // Example: name 'local' gives realm 'karaf'; name 'ldap' gives realm
                            // 'ldap'; name 'karaf' also gives realm 'karaf'.
                            if (idpName.equalsIgnoreCase("local")) {
                                loginContextId = "karaf"; // 'karaf' is the JAAS realm used for the local/karaf IDP
                            } else {
                                loginContextId = idpName;
                            }
                            LOG.info("Using JAAS with realm '" + loginContextId + "'");

                            // When the current provider is a JaasProvider for the same realm it is
                            // kept and only its session expiration is updated, so the identity
                            // check below finds the same instance and existing sessions are not
                            // dropped.
                            if (identityProvider instanceof JaasProvider
                                    && loginContextId.equals(((JaasProvider) identityProvider).getLoginContextId())) {
                                //keep using the current JaasProvider instance
                                idp = identityProvider;
                                ((JaasProvider) idp).setSessionExpirationInMinutes(idpSessionExpirationMinutes);
                            } else {
                                idp = new JaasProvider(bundleContext, loginContextId, idpSessionExpirationMinutes);
                            }
                            break;
                    }
                } catch (Exception ex) {
                    // Any construction failure of an OIDC, Keycloak or JAAS provider ends in a new
                    // karaf JAAS provider that keeps the session expiration already resolved.
                    LOG.log(Level.SEVERE, "Failed to initialize the identity provider: '" + idpName + "'. Going to use the local/Karaf IDP as fallback.", ex);
                    idp = new JaasProvider(bundleContext, "karaf", idpSessionExpirationMinutes);
                }

                // Providers that support the fallback handler always get one set, even null: it is
                // null when no configuration exists or when building the handler from the
                // connection's module configuration fails.
                if (idp instanceof IdentityProviderWithUnsupportedOperationsFallbackHandler) {
                    //Initialize the UnsupportedIdentityProviderOperationsFallbackHandler, which handles unsupported operations depending on the identity provider feature support mappings
                    UnsupportedIdentityProviderOperationsFallbackHandler handler = null;

                    if (idpConfiguration != null) {
                        try {
                            handler = new UnsupportedIdentityProviderOperationsFallbackHandler(idpConfiguration.getModuleConfiguration());
                        } catch (Exception ex) {
                            LOG.log(Level.SEVERE, "Failed to initialize the UnsupportedIdentityProviderOperationsFallbackHandler", ex);
                        }
                    }

                    ((IdentityProviderWithUnsupportedOperationsFallbackHandler) idp).setUnsupportedIdentityProviderOperationsFallbackHandler(handler);
                }

                // The old provider is replaced only when a different instance was built; its
                // client sessions are removed first and it is then destroyed, and if that removal
                // throws, the outer catch leaves the old provider assigned.
                if ((identityProvider != null) && (identityProvider != idp)) {
                    clientSessionManagerTracker.getService().removeAllSessions(true, identityProvider);
                    identityProvider.destroy(); //Destroy the old identity provider and cleanup stuff
                }

                identityProvider = idp;

            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Identity provider processing failed.", ex);
                keepAsLastOccurredException(new TimestampedException(ex));
            }
        }
    }

    /**
     * Re-applies the license service's current license to the licensed modules setting; reached
     * from setConfiguration and after any update of that setting.
     */
    private void updateLicenseSettingToPreventManipulation() {
        LOG.info("updateLicenseSettingToPreventManipulation");
        try {
            updateLicenceSetting(licenseServiceTracker.getService().getLicense());
        } catch (ServiceNotFoundException ex) {
            LOG.log(Level.SEVERE, "Updating core license setting failed.", ex);
            keepAsLastOccurredException(new TimestampedException(ex));
        }
    }

    /**
     * Applies the license carried in the event's 'license' property rather than asking the license
     * service for it.
     */
    private class LicenseChangedEventHandler extends AbstractEventHandler {

        @Override
        protected void processEvent(Event event) {
            LOG.info(LicenseChangedEventHandler.class.getSimpleName() + ".processEvent event=...");
            License license = (License) event.getProperty("license");
            updateLicenceSetting(license);
        }

    }

    /**
     * Merges the license details over a copy of the stored map, so keys not named in the details
     * keep their stored values while named keys are reset; example: stored {a=1, x=9} and details
     * {a=2, b=3} give {a=2, b=3, x=9}, which differs and is written.
     */
    private void updateLicenceSetting(License license) {
        LOG.info("updateLicenceSetting license=" + license);

        try {
            Map<String, Object> oldLicencedSettingValue = (Map<String, Object>) getConfiguration().getSetting(SETTING_LICENCED_MODULES).getValue();
            Map<String, Object> newLicenseSettingValue = (oldLicencedSettingValue == null) ? new HashMap<>() : new HashMap<>(oldLicencedSettingValue);
            Map<String, Object> licenseDetails = licenseServiceTracker.getService().getLicenseDetails(license);
            if (licenseDetails != null) {
                newLicenseSettingValue.putAll(licenseDetails);
            }

            // The write happens only when nothing was stored or the merged map differs; if the
            // write raises an update event for this setting, the handler calls back here, finds
            // the merged value equal to the stored one and writes nothing further.
            if ((oldLicencedSettingValue == null) || (!newLicenseSettingValue.equals(oldLicencedSettingValue))) {
                SimpleSettingImpl newLicenceSetting = new SimpleSettingImpl(getConfiguration().getSetting(SETTING_LICENCED_MODULES));
                newLicenceSetting.setValue(newLicenseSettingValue);

                getConfiguration().updateSetting(newLicenceSetting, true);

            }
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Updating core license setting failed.", ex);
            keepAsLastOccurredException(new TimestampedException(ex));
        }
    }

    /**
     * Reads the setting value and casts it straight to boolean, so the setting is expected to hold
     * a Boolean.
     */
    public boolean isBpcConfigurationIndexBackupOnChangesEnabled() {
        LOG.info("isBpcConfigurationIndexBackupOnChangesEnabled");
        return (boolean) getConfiguration().getSetting(SETTING_BPC_CONFIGURATION_BACKUP_ON_CHANGES).getValue();
    }

    /**
     * Returns true for any non-null, non-empty list, since the loop returns on its first element;
     * only null or an empty list give false.
     */
    public boolean isBpcConfigurationIndexBackupNecessary(List<Setting> settings) {
        LOG.info("isBpcConfigurationIndexBackupNecessary settings=...");
        if ((settings == null) || settings.isEmpty()) {
            return false;
        }

        //Every settings change requires a backup
        for (Setting setting : settings) {
            return true;
        }

        return false;
    }

    /**
     * Runs the 'core:bpc-configuration' backup job and records the outcome in the user audit log;
     * failures are logged and audited as a warning, never thrown to the caller.
     */
    public void createBpcConfigurationSnapshot(UserSession userSession) {
        LOG.info("createBpcConfigurationSnapshot userSession=...");
        try {
            BackupSnapshotInfo snapshotInfo = backupManagerTracker.getService().createBackupUsingBackupJob("core:bpc-configuration");
            UserAuditLog.info(userSession, "BackupCreated", "Backup with the snapshot name '" + snapshotInfo.getName() + "' created");
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to create the 'bpc-configuration' index snapshot/backup.", ex);
            UserAuditLog.warning(userSession, "BackupFailed", "Backup of the 'bpc-configuration' index failed. Please be sure that 'path.repo' is set in the OpenSearch configuration.");
        }
    }

    public String getBpcFrontendUrl() {
        String bpcBaseUrl = getConfiguration().getSettingValue(CoreModule.SETTING_BPC_BASE_URL).asString("http://localhost:8181");
        String bpcClientPath = getConfiguration().getSettingValue(CoreModule.SETTING_CLIENT_PATH).asString("/");
        return StringUtil.glue(bpcBaseUrl, bpcClientPath, '/');
    }

    /**
     * Adds host name, host address and HTTP/HTTPS ports of this machine to the given values; a
     * failed host lookup leaves the name and address null, while a failed port lookup sets both
     * ports to defaults together.
     */
    public ServerStateInfoDTO createServerStateInfoDTO(String serverUUID, String bpcName, String bpcUrl, boolean maintenanceModeEnabled, boolean availableForReplication, boolean masterServer) {
        String serverHostname = null;
        String serverAddress = null;

        try {
            serverHostname = InetAddress.getLocalHost().getHostName();
            serverAddress = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            LOG.info("Could not get the server hostname and address.");
        }

        String serverHttpPort;
        String serverHttpsPort;
        try {
            String propertyHttpPortKey = "org.osgi.service.http.port";
            String propertyHttpsPortKey = "org.osgi.service.http.port.secure";
            // Reads the PAX Web configuration through ConfigurationAdmin; the processed properties
            // are read twice, once for each port key.
            Configuration paxWebConf = configurationAdminTracker.getService().getConfiguration("org.ops4j.pax.web"); //org.ops4j.pax.web.cfg

            Object httpPortObject = paxWebConf.getProcessedProperties(null).get(propertyHttpPortKey);
            // The casts expect the port values as strings; a missing key gives null, while a
            // non-string value throws and sends both ports to the defaults 8181 and 8282.
            serverHttpPort = (String) httpPortObject;

            Object httpsPortObject = paxWebConf.getProcessedProperties(null).get(propertyHttpsPortKey);
            serverHttpsPort = (String) httpsPortObject;

        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Could not get the server http/https ports from the configuration file: org.ops4j.pax.web.cfg", ex);
            serverHttpPort = "8181";
            serverHttpsPort = "8282";
        }
        return new ServerStateInfoDTO(serverUUID, serverHostname, serverAddress, serverHttpPort, serverHttpsPort, bpcName, bpcUrl, maintenanceModeEnabled, availableForReplication, masterServer);
    }

    /**
     * Reacts to a change of the maintenance flag in the core bundle configuration; it passes false
     * so the methods do not write the flag back, because the config already holds it.
     */
    private class MaintenanceModeConfigPropertyChangedEventHandler extends AbstractEventHandler {

        @Override
        public void processEvent(Event event) {
            LOG.info(MaintenanceModeConfigPropertyChangedEventHandler.class.getSimpleName() + ".processEvent event=...");

            Boolean maintenanceModeEnabled = (Boolean) event.getProperty("enabled");
            LOG.fine("maintenanceModeEnabled? " + maintenanceModeEnabled);

            if (maintenanceModeEnabled) {
                enableMaintenanceMode(false);
            } else {
                disableMaintenanceMode(false);
            }
        }

    }

    /**
     * Core's own reaction to the acknowledge event: it reports this server's state, carrying the
     * new maintenance flag, to the OpenSearch plugin.
     */
    private class MaintenanceModeAcknowlegeEventHandler extends AbstractMaintenanceModeAcknowledgeEventHandler {

        public MaintenanceModeAcknowlegeEventHandler(BundleContext bundleContext) {
            super(bundleContext, CoreModule.MODULE_ID);
        }

        @Override
        public void processNewMaintenanceMode(boolean maintenanceModeEnabled) {
            LOG.info(MaintenanceModeAcknowlegeEventHandler.class.getSimpleName() + ".processNewMaintenanceMode enabled=" + maintenanceModeEnabled);

            try {
                CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();
                // Passes the flag from the event rather than reading the configuration, so the
                // message carries the state being acknowledged.
                ServerStateInfoDTO serverStateInfo = createServerStateInfoDTO(coreBundleConfiguration.getServerUUID(), coreBundleConfiguration.getBpcName(), getBpcFrontendUrl(), maintenanceModeEnabled, coreBundleConfiguration.isAvailableForReplication(), isMasterServer());
                eventManagerTracker.getService().fireEvent("de/solnotor/os-bpc-plugin-send-state-info-message", "msg", serverStateInfo);
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Failed to process the maintenance mode changed event.", ex);
            }            
        }

    }

    /**
     * Counts down the latch once per acknowledged event while a mode change is waiting;
     * acknowledgements arriving after the wait ended, or outside any wait, are only logged.
     */
    private class MaintenanceModeAcknowledgedEventHandler extends AbstractEventHandler {

        @Override
        public void processEvent(Event event) {
            LOG.info(MaintenanceModeAcknowledgedEventHandler.class.getSimpleName() + ".processEvent event=...");
            if (maintenanceModeLatch != null) {
                LOG.info("Received an maintenance mode enabled acknowledgement from module '" + event.getProperty("moduleId") + "' handler: " + event.getProperty("handler"));
                maintenanceModeLatch.countDown(); //Lower the latch count by one
            } else {
                LOG.info("Ignoring event ... there core does not wait for maintenance mode enabled acknowledgements");
            }
        }

    }

    /**
     * The 'enabled' property is read only for logging; the refresh reads the flag from the core
     * bundle configuration itself.
     */
    private class ForceLocalIdentityProviderEventHandler extends AbstractEventHandler {

        @Override
        public void processEvent(Event event) {
            LOG.info(ForceLocalIdentityProviderEventHandler.class.getSimpleName() + ".processEvent event=...");

            Boolean forceLocalIdentityProviderEnabled = (Boolean) event.getProperty("enabled");
            LOG.fine("forceLocalIdentityProviderEnabled? " + forceLocalIdentityProviderEnabled);

            refreshIdentityProvider();
        }

    }

    /**
     * Accepts only events carrying a 'WebsocketState' property equal to CONNECTED; the equals call
     * on the constant also handles a null value.
     */
    private class OpenSearchBpcPluginWebsocketConnectedEventHandler extends AbstractEventHandler {
        @Override
        protected boolean canProcessEvent(Event event) {
            if (Arrays.asList(event.getPropertyNames()).contains("WebsocketState")) {
                OpenSearchBpcPluginManager.WebsocketState websocketState = (OpenSearchBpcPluginManager.WebsocketState) event.getProperty("WebsocketState");
                return OpenSearchBpcPluginManager.WebsocketState.CONNECTED.equals(websocketState);
            }
            return false;
        }

        @Override
        public void processEvent(Event event) {
            LOG.info(OpenSearchBpcPluginWebsocketConnectedEventHandler.class.getSimpleName() + ".processEvent event=...");
            try {
                //Inform the os-bpc-plugin about the current server state.
                EventManager eventManager = eventManagerTracker.getService();
                CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();
                ServerStateInfoDTO serverStateInfo = createServerStateInfoDTO(coreBundleConfiguration.getServerUUID(), coreBundleConfiguration.getBpcName(), getBpcFrontendUrl(), coreBundleConfiguration.isMaintenanceModeEnabled(), coreBundleConfiguration.isAvailableForReplication(), isMasterServer());
                eventManager.fireEvent("de/solnotor/os-bpc-plugin-send-state-info-message", "msg", serverStateInfo);
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Failed to process the event=" + event, ex);
            }
        }
    }

    /**
     * Accepts only events whose 'WebsocketState' is DISCONNECTED.
     */
    private class OpenSearchBpcPluginWebsocketDisconnectedEventHandler extends AbstractEventHandler {
        @Override
        protected boolean canProcessEvent(Event event) {
            if (Arrays.asList(event.getPropertyNames()).contains("WebsocketState")) {
                OpenSearchBpcPluginManager.WebsocketState websocketState = (OpenSearchBpcPluginManager.WebsocketState) event.getProperty("WebsocketState");
                return OpenSearchBpcPluginManager.WebsocketState.DISCONNECTED.equals(websocketState);
            }
            return false;
        }

        @Override
        public void processEvent(Event event) {
            LOG.info(OpenSearchBpcPluginWebsocketDisconnectedEventHandler.class.getSimpleName() + ".processEvent event=...");
            try {
                EventManager eventManager = eventManagerTracker.getService();
                CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();

                String thisServerUUID = coreBundleConfiguration.getServerUUID();

                // Losing the plugin connection demotes a master to slave and announces it with
                // master UUID 'UNKNOWN'; a slave stays as it is and fires nothing.
                if (isMasterServer()) {
                    LOG.warning("Websocket connection to the 'os-bpc-plugin' was closed. Setting this server with the UUID '" + thisServerUUID + "' as slave.");
                    setMasterServer(false);
                    eventManager.fireEvent("de/solnotor/bpc/core/serverModeChanged",
                            DictionaryUtil.dictionaryOf("serverMode", "slave",
                                    "thisServerUUID", thisServerUUID,
                                    "masterServerUUID", "UNKNOWN"));
                }

            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Failed to process the event=" + event, ex);
            }
        }
    }

    /**
     * Accepts only events carrying a 'SetAsMasterServer' property; the same message promotes the
     * named server and demotes every other one.
     */
    private class OpenSearchBpcPluginSetAsMasterOrSlaveClusterMessageEventHandler extends AbstractEventHandler {

        @Override
        protected boolean canProcessEvent(Event event) {
            return Arrays.asList(event.getPropertyNames()).contains(CoreModule.EVENT_PROPERTY_NAME_SET_AS_MASTER_SERVER);
        }

        @Override
        public void processEvent(Event event) {
            LOG.info(OpenSearchBpcPluginSetAsMasterOrSlaveClusterMessageEventHandler.class.getSimpleName() + ".processEvent event=...");
            try {
                EventManager eventManager = eventManagerTracker.getService();
                CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();

                String thisServerUUID = coreBundleConfiguration.getServerUUID();

                SetAsMasterServerWebsocketMessage setAsMasterServerWebsocketMessage = (SetAsMasterServerWebsocketMessage) event.getProperty(CoreModule.EVENT_PROPERTY_NAME_SET_AS_MASTER_SERVER);
                // Example: with this server's UUID 'A', a message naming 'A' makes a slave master
                // and fires a mode change, while a message naming 'B' makes a master slave; the
                // two checks are mutually exclusive, so one message triggers at most one change.
                if (setAsMasterServerWebsocketMessage.getServerUUID().equals(thisServerUUID)) {
                    if (!isMasterServer()) {
                        LOG.warning("Setting this server with the UUID '" + thisServerUUID + "' as master.");
                        setMasterServer(true);
                        eventManager.fireEvent("de/solnotor/bpc/core/serverModeChanged",
                                DictionaryUtil.dictionaryOf("serverMode", "master",
                                        "thisServerUUID", thisServerUUID,
                                        "masterServerUUID", setAsMasterServerWebsocketMessage.getServerUUID()));
                    } else {
                        LOG.warning("Setting this server with the UUID '" + thisServerUUID + "' as master. Nothing to do as this server is already the master.");
                    }                    
                }

                if (!setAsMasterServerWebsocketMessage.getServerUUID().equals(thisServerUUID)) {
                    if (isMasterServer()) {
                        LOG.warning("Setting this server with the UUID '" + thisServerUUID + "' as slave.");
                        setMasterServer(false);
                        eventManager.fireEvent("de/solnotor/bpc/core/serverModeChanged",
                                DictionaryUtil.dictionaryOf("serverMode", "slave",
                                        "thisServerUUID", thisServerUUID,
                                        "masterServerUUID", setAsMasterServerWebsocketMessage.getServerUUID()));
                    } else {
                        LOG.warning("Setting this server with the UUID '" + thisServerUUID + "' as slave. Nothing to do as this server is already a slave.");
                    }
                }

                //Inform the os-bpc-plugin about the current server state.
                ServerStateInfoDTO serverStateInfo = createServerStateInfoDTO(coreBundleConfiguration.getServerUUID(), coreBundleConfiguration.getBpcName(), getBpcFrontendUrl(), coreBundleConfiguration.isMaintenanceModeEnabled(), coreBundleConfiguration.isAvailableForReplication(), isMasterServer());
                eventManager.fireEvent("de/solnotor/os-bpc-plugin-send-state-info-message", "msg", serverStateInfo);
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Failed to process the event=" + event, ex);
            }
        }
    }

    /**
     * Accepts only events carrying an 'IndexOperation' property.
     */
    private class OpenSearchBpcPluginIndexOperationEventHandler extends AbstractEventHandler {
        @Override
        protected boolean canProcessEvent(Event event) {
            return Arrays.asList(event.getPropertyNames()).contains(CoreModule.EVENT_PROPERTY_NAME_INDEX_OPERATION);
        }

        @Override
        public void processEvent(Event event) {
            LOG.info(OpenSearchBpcPluginIndexOperationEventHandler.class.getSimpleName() + ".processEvent event=...");
            try {
                // The service is fetched before scheduling, so a missing LookupJoinsManager is
                // caught below and no timer is created.
                LookupJoinsManager lookupJoinsManager = lookupJoinsManagerTracker.getService();
                IndexOperationDTO indexOperation = (IndexOperationDTO) event.getProperty(CoreModule.EVENT_PROPERTY_NAME_INDEX_OPERATION);

                //Only refresh the LookupJoins if it's not an event for the 'bpc-configuration' index
                //and if we are the master server.
                if (!indexOperation.getIndexAndAliasNames().contains("bpc-configuration") && CoreModule.this.isMasterServer()) {
                    //Do the lookup joins refresh with a small timer delay (1500 ms); the timer's thread ends after it.
                    Timer timer = new Timer();
                    timer.schedule(
                            new TimerTask() {
                        @Override
                        public void run() {
                            try {
                                lookupJoinsManager.handleOpenSearchBpcPluginIndexOperation(indexOperation);
                            } catch (ServiceNotFoundException ex) {
                                LOG.log(Level.SEVERE, "Failed to handle OpenSearch index operation", ex);
                            } finally {
                                timer.cancel();
                            }
                        }
                    },
                            1500
                    );
                }

            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Failed to process the event=" + event, ex);
            }
        }
    }

    /**
     * Accepts only events carrying a 'BroadcastMessage' property.
     */
    private class OpenSearchBpcPluginBroadcastWebsocketMessageEventHandler extends AbstractEventHandler {
        @Override
        protected boolean canProcessEvent(Event event) {
            return Arrays.asList(event.getPropertyNames()).contains(CoreModule.EVENT_PROPERTY_NAME_BROADCAST_OPENSEARCH_WEBSOCKET_MESSAGE);
        }

        @Override
        public void processEvent(Event event) {
            LOG.info(OpenSearchBpcPluginBroadcastWebsocketMessageEventHandler.class.getSimpleName() + ".processEvent event=...");
            try {
                BroadcastWebsocketMessage broadcastWebsocketMessage = (BroadcastWebsocketMessage) event.getProperty(CoreModule.EVENT_PROPERTY_NAME_BROADCAST_OPENSEARCH_WEBSOCKET_MESSAGE);

                if (broadcastWebsocketMessage.isType("BpcConfigurationIndexRestored")) {
                    //After a restored 'bpc-configuration' index backup this bundle is restarted via JMX.
                    LOG.warning("Necessary restart of the backend core module (bpc-be-core) due to a restored 'bpc-configuration' index backup ...");

                    // Both values are read on the event thread before scheduling, so the timer
                    // task restarts the bundle that was running when the message arrived.
                    final String karafNameFromEtcSystemProperties = System.getProperty("karaf.name");
                    final String symbolicNameOfBundleToRestart = CoreModule.this.bundleContext.getBundle().getSymbolicName();
                    // The restart runs one second later on a timer thread rather than on the event
                    // thread, so event processing returns before this bundle restarts.
                    new Timer().schedule(
                            new TimerTask() {
                        @Override
                        public void run() {
                            restartBundleByUsingJMX(karafNameFromEtcSystemProperties, symbolicNameOfBundleToRestart);
                        }
                    },
                            1000
                    );
                } else {
                    //Do the processing with a small timer delay (1500 ms).
                    new Timer().schedule(
                            new TimerTask() {
                        @Override
                        public void run() {
                            // Other broadcasts are passed on after 1.5 seconds, and only when the
                            // module manager is the ModuleManagerImpl type; with any other manager
                            // the message is dropped.
                            if (CoreModule.this.moduleManager instanceof ModuleManagerImpl) {
                                ((ModuleManagerImpl) CoreModule.this.moduleManager).handleOpenSearchBpcPluginBroadcastWebsocketMessage(broadcastWebsocketMessage);
                            }
                        }
                    },
                            1500
                    );
                }

            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Failed to process the event=" + event, ex);
            }
        }
    }

    /**
     * Calls the 'restart' operation of the Karaf bundle MBean named after the karaf.name system
     * property, passing the bundle's symbolic name as its only String argument; failures are
     * printed and logged but not rethrown.
     */
    private void restartBundleByUsingJMX(String karafNameFromEtcSystemProperties, String symbolicNameOfBundleToRestart) {
        LOG.info("restartBundleByUsingJMX karafNameFromEtcSystemProperties=" + karafNameFromEtcSystemProperties + ", symbolicNameOfBundleToRestart=" + symbolicNameOfBundleToRestart);

        try {
            ObjectName mBeanName = new ObjectName("org.apache.karaf:type=bundle,name=" + karafNameFromEtcSystemProperties);
            MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
            mBeanServer.invoke(mBeanName, "restart", new Object[]{symbolicNameOfBundleToRestart}, new String[]{String.class.getName()});
        } catch (Exception ex) {
            ex.printStackTrace();
            LOG.log(Level.SEVERE, "Failed to restart the bundle '" + symbolicNameOfBundleToRestart + "' by using JMX.", ex);
        }
    }

    /**
     * Refreshes all data sources when a data source backend connection changes any of driverName,
     * url, user, password or configuration; other setting changes are ignored.
     */
    private class DataSourceUpdatedEventHandler extends AbstractSettingsUpdatedEventHandler {

        @Override
        protected boolean canProcessEvent(Event event) {
            return isModuleUpdatedEventOfSettings(event, Arrays.asList("driverName", "url", "user", "password", "configuration"));
        }

        @Override
        public void processEvent(Event event) {
            LOG.info(DataSourceUpdatedEventHandler.class.getSimpleName() + ".processEvent event=...");
            refreshDataSources();
        }

    }

    /**
     * Refreshes the data sources after a data source backend connection was deleted.
     */
    private class DataSourceDeletedEventHandler extends AbstractSettingsUpdatedEventHandler {

        @Override
        public void processEvent(Event event) {
            LOG.info(DataSourceDeletedEventHandler.class.getSimpleName() + ".processEvent event=...");

            refreshDataSources();
        }

    }

    /**
     * Waits until the 'backendconnection' module is loaded before refreshing; until then
     * BackendConnectionsModuleLoadedAndAutoCreateModuleInstancesDoneEventHandler performs the
     * refresh once it is loaded.
     */
    private class IdentityProviderBackendConnectionUpdatedEventHandler extends AbstractSettingUpdatedEventHandler {

        @Override
        public void processSetting(Setting setting) {
            LOG.info(IdentityProviderBackendConnectionUpdatedEventHandler.class.getSimpleName() + ".processSetting setting=...");

            //ensure that the backend connection module is available and the identity provider may be created/loaded on refresh
            if (moduleManager.getModule("backendconnection") != null) {
                refreshIdentityProvider();
            }
        }

    }

    /**
     * The three name lists decide which identity provider setting updates rebuild the provider and
     * which are handled without a rebuild.
     */
    private class IdentityProviderUpdatedEventHandler extends AbstractSettingsUpdatedEventHandler {

        // If a setting occur, which is in this List "mandatorySettingNames" a refresh of the identity provider cannot be prevented
        private final List<String> mandatorySettingNames = Arrays.asList(
                "identityProvider",
                "identityProvider.url",
                "identityProvider_mappings",
                "identityProvider_configuration",
                "identityProvider_sessionExpirationMinutes"
        );

        // If a setting occur, which is in this list "dynamicallyReadSettingNames" a refresh of the identity provider is skipped
        private final List<String> dynamicallyReadSettingNames = Arrays.asList(
                "identityProvider_ussUrl",
                "identityProvider_pwdValidationRegExp"
        );

        // If a setting occur, which is in this List "fetchAdditionalInfoSettingNames" a refresh of the identity provider is skipped
        private final List<String> fetchAdditionalInfoSettingNames = Arrays.asList(
                "identityProvider.additionalInfoUrl",
                "identityProvider.additionalInfoEnabled",
                "identityProvider.additionalInfoEntriesPrefix",
                "identityProvider.additionalInfoUrlBasicAuthUsername",
                "identityProvider.additionalInfoUrlBasicAuthPassword"
        );

        @Override
        protected boolean canProcessEvent(Event event) {
            List<String> allIdpSettingNames = new ArrayList<>();
            allIdpSettingNames.addAll(mandatorySettingNames);
            allIdpSettingNames.addAll(dynamicallyReadSettingNames);
            allIdpSettingNames.addAll(fetchAdditionalInfoSettingNames);
            return isModuleUpdatedEventOfSettings(event, allIdpSettingNames);
        }

        /**
         * Handles for the given {@link IdentityProviderConfiguration}
         * instanceId the update of the custom identity provider mappings.
         *
         * Re-initializes the mappings for the
         * {@link IdentityProviderWithUnsupportedOperationsFallbackHandler}
         * functionality.
         *
         * @param idpInstanceId the instance ID of the identity provider backend connection
         * @throws ModuleNotFoundException If a module cannot be found.
         * @throws ModuleInstanceNotFoundException If a module instance
         * cannot be found.
         */
        private void onUpdateOfIdentityProviderMappings(String idpInstanceId) throws ModuleNotFoundException, ModuleInstanceNotFoundException {
            LOG.info("onUpdateOfIdentityProviderMappings idpInstanceId=" + idpInstanceId);

            synchronized (IDENTITY_PROVIDER_LOCK) {
                // Only providers supporting the fallback handler are touched, and only when the
                // connection's module configuration is found.
                if (identityProvider instanceof IdentityProviderWithUnsupportedOperationsFallbackHandler) {
                    ModuleConfiguration idpModuleConfiguration = BackendConnections.getModuleConfigurationOfIdentityProvider(moduleManager, idpInstanceId);
                    if (idpModuleConfiguration != null) {
                        //we must initialize the unsupported user/group operations fallback handler
                        IdentityProviderWithUnsupportedOperationsFallbackHandler idp = (IdentityProviderWithUnsupportedOperationsFallbackHandler) identityProvider;
                        idp.getUnsupportedIdentityProviderOperationsFallbackHandler().initialize(idpModuleConfiguration);
                    }
                }
            }
        }

        @Override
        public void processEvent(Event event) {
            LOG.info(IdentityProviderUpdatedEventHandler.class.getSimpleName() + ".processEvent event=...");
            try {
                IdentityProviderConfiguration idpConfiguration = getCurrentIdentityProviderConfiguration();
                //Is an identity provider used?
                if (idpConfiguration != null) {
                    //Ok, yes. Now check if the update affects the currently used identity provider
                    String eventInstanceId = (String) event.getProperty("moduleInstanceId");
                    String idpInstanceId = idpConfiguration.getInstanceId();
                    if (eventInstanceId.equals(idpInstanceId)) {
                        //Ok, yes. Now check if we shall prevent/stop the refresh of the identity provider
                        if (isModuleUpdatedEventOfSettings(event, fetchAdditionalInfoSettingNames)) {
                            LOG.info("Identity provider must not be refreshed due to a 'fetchAdditionalInfo' setting updated event: " + event);
                        } else if (isModuleUpdatedEventOfSettings(event, dynamicallyReadSettingNames)) {
                            LOG.info("Identity provider must not be refreshed due to a 'dynamicallyRead' setting updated event: " + event);
                        } else if (isModuleUpdatedEventOfSettings(event, Arrays.asList("identityProvider_mappings"))) {
                            onUpdateOfIdentityProviderMappings(idpInstanceId);
                        } else {
                            //Nope. Everything is fine, so lets refresh the identity provider
                            refreshIdentityProvider();
                        }
                    }
                }
            } catch (Exception ex) {
                // Any failure, including an unresolvable current configuration, is logged as a
                // warning and no refresh happens.
                LOG.log(Level.WARNING, IdentityProviderUpdatedEventHandler.class.getSimpleName() + ": Failed to get the configuration of the currently used identity provider.", ex);
            }
        }

    }

    /**
     * Has no canProcessEvent override, so every deletion event the base class passes on is checked
     * against the configured connection id.
     */
    private class IdentityProviderDeletedEventHandler extends AbstractSettingsUpdatedEventHandler {

        @Override
        public void processEvent(Event event) {
            LOG.info(IdentityProviderDeletedEventHandler.class.getSimpleName() + ".processEvent event=...");
            try {
                // The deleted instance can no longer be read, so the configured instance id is
                // compared with the event's.
                String idpInstanceId = getConfiguration().getSettingValue(SETTING_IDENTITY_PROVIDER_BACKENDCONNECTION).asString();
                //Is an identity provider used?
                if (idpInstanceId != null) {
                    //Ok, yes. Now check if the deletion affects the currently used identity provider
                    String eventInstanceId = (String) event.getProperty("moduleInstanceId");
                    // Example: configured id 'idp_1' and a deleted 'idp_2' change nothing;
                    // deleting 'idp_1' triggers a refresh, which then falls back to 'idp_karaf' or
                    // the local provider.
                    if (eventInstanceId.equals(idpInstanceId)) {
                        //The currently used identity provider was deleted, so lets refresh the identity provider
                        refreshIdentityProvider();
                    }
                }
            } catch (Exception ex) {
                LOG.log(Level.WARNING, IdentityProviderDeletedEventHandler.class.getSimpleName() + ": Failed to get the configuration of the currently used identity provider.", ex);
            }
        }

    }

    /**
     * Any update of the licensed modules setting, including its own write-back, re-merges the
     * current license details, which undoes edits of keys the license details contain.
     */
    private class LicensedModulesSettingUpdatedEventHandler extends AbstractSettingUpdatedEventHandler {

        @Override
        public void processSetting(Setting setting) {
            LOG.info(LicensedModulesSettingUpdatedEventHandler.class.getSimpleName() + ".processSetting setting=...");
            updateLicenseSettingToPreventManipulation();
        }

    }

    /**
     * Refreshes the identity provider once the 'backendconnection' module has loaded and
     * auto-created its instances, so lookups such as 'idp_karaf' in refreshIdentityProvider can
     * resolve.
     */
    private class BackendConnectionsModuleLoadedAndAutoCreateModuleInstancesDoneEventHandler extends AbstractBackendModuleLoadedAndAutoCreateModuleInstancesDoneEventHandler {

        @Override
        public void processModule(de.solnotor.bpc.api.Module module) {
            LOG.info(BackendConnectionsModuleLoadedAndAutoCreateModuleInstancesDoneEventHandler.class.getSimpleName() + ".processEvent event=...");
            refreshIdentityProvider();
        }

    }

    /**
     * Resends this server's state whenever the base URL or client path changes, since both feed
     * getBpcFrontendUrl and so the URL in the state message.
     */
    private class FrontendUrlRelatedSettingsUpdatedEventHandler extends AbstractSettingsUpdatedEventHandler {

        @Override
        protected boolean canProcessEvent(Event event) {
            return isModuleUpdatedEventOfSettings(event, Arrays.asList(CoreModule.SETTING_BPC_BASE_URL, CoreModule.SETTING_CLIENT_PATH));
        }

        @Override
        public void processEvent(Event event) {
            LOG.info(FrontendUrlRelatedSettingsUpdatedEventHandler.class.getSimpleName() + ".processEvent event=...");
            try {
                CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();

                EventManager eventManager = eventManagerTracker.getService();
                ServerStateInfoDTO serverStateInfo = createServerStateInfoDTO(coreBundleConfiguration.getServerUUID(), coreBundleConfiguration.getBpcName(), getBpcFrontendUrl(), coreBundleConfiguration.isMaintenanceModeEnabled(), coreBundleConfiguration.isAvailableForReplication(), isMasterServer());
                eventManager.fireEvent("de/solnotor/os-bpc-plugin-send-state-info-message", "msg", serverStateInfo);
            } catch (Exception ex) {
                LOG.log(Level.WARNING, FrontendUrlRelatedSettingsUpdatedEventHandler.class.getSimpleName() + ": Failed to inform the 'os-bpc-plugin' about my new server state..", ex);
            }
        }

    }

    /**
     * Receives loaded events for the core module id and starts the three checkers only when the
     * loaded module is this very instance.
     */
    private class CoreModuleLoadedEventHandler extends AbstractBackendModuleLoadedEventHandler {

        @Override
        public void processLoadedModule(de.solnotor.bpc.api.Module module) {
            LOG.info(CoreModuleLoadedEventHandler.class.getSimpleName() + ".processLoadedModule module=...");
            CoreModule coreModule = (CoreModule) module;

            // The identity check keeps a second CoreModule instance, loaded in the same framework,
            // from starting checkers on this one.
            if (coreModule.equals(CoreModule.this)) {
                // This core module is loaded: start the checkers.
                identityProviderChecker = new IdentityProviderChecker(coreModule);
                identityProviderChecker.startChecker();

                apiKeysChecker = new APIKeysChecker(bundleContext, coreModule);
                apiKeysChecker.startChecker();

                // The system checker needs its interval from the core bundle configuration;
                // without that service it stays null while the other two checkers keep running.
                try {
                    systemChecker = new SystemChecker(bundleContext, coreModule, coreBundleConfigurationTracker.getService().getSystemCheckerIntervalInSeconds());
                    systemChecker.startChecker();
                } catch (ServiceNotFoundException ex) {
                    LOG.log(Level.SEVERE, "Failed to start the system checker. The CoreBundleConfiguration service was not found.", ex);
                }

            }
        }

    }

    /**
     * Returns true if the given {@link HttpHeaders} are setup in a way that
     * tells us that there is another BPC instance which is talking to us and
     * also the server is known as a member of our replication/cluster group.
     * Else false will be returned.
     */
    public static boolean isRequestFromOtherBpcServer(HttpHeaders headers, CoreBundleConfiguration coreBundleConfiguration, OpenSearchBpcPluginManager openSearchBpcPluginManager) throws ServiceNotFoundException {
        // The calling server's UUID comes from the 'X-Active-Active' header; null headers, a
        // missing or empty header, this server's own UUID, no connected server list, or an unknown
        // UUID all give false.
        if (headers != null) {
            String callingServerUUID = headers.getHeaderString("X-Active-Active");
            //The calling server must not be this server
            if ((!StringUtil.isNullOrEmpty(callingServerUUID)) && !callingServerUUID.equals(coreBundleConfiguration.getServerUUID())) {
                ConnectedServersDTO connectedServers = openSearchBpcPluginManager.getConnectedServers();
                if (connectedServers != null) {
                    //The server must be known/registered.
                    ConnectedServerDTO connectedServer = connectedServers.getConnectedServerByUUID(callingServerUUID);
                    return (connectedServer != null);
                }
            }
        }
        return false;
    }
    
}
