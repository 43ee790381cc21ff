/*
 * Runs the life of the modules: loadModules creates the four modules in a fixed order, lays each
 * one's stored module-level settings over its defaults, stores them all back, and keeps the
 * modules in loadedModules. It is also the persistence callback of every configuration it builds,
 * so each updated setting is written to OpenSearch and announced through the EventManager.
 * Instance configurations are read back grouped by instance id. Changes broadcast by other servers
 * reload one module or all of them. loadedModules is guarded by this object's lock.
 */
package de.solnotor.bpc.core.opensearch;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ConnectionTestException;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.exception.FrontendWarningException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.backendconnections.BackendConnectionsModule;
import de.solnotor.bpc.logservice.LogServiceModule;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.replicator.ReplicationModule;
import de.solnotor.bpc.util.DictionaryUtil;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastWebsocketMessage;
import de.solnotor.bpc.util.MapUtil;

import org.osgi.framework.BundleContext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Loads the modules and keeps every module's and instance's settings in the index behind alias
 * bpc-configuration. Loading a module: construct it, setModuleBundle, setConfiguration with the
 * stored settings over the defaults, fire the backend-module-loaded event, create its missing
 * internal instances and fire the loaded-and-auto-create-done event. Storing a module's settings
 * fires the module-updated event with them, changing an instance's the module-instance-updated
 * event (a new instance tells of itself with the module-instance-created event).
 */
public class ModuleManagerImpl implements ModuleManager, ModuleConfigurationPersistenceCallback, BpcService {

    private static final Logger LOG = Logger.getLogger(ModuleManagerImpl.class.getName());

    private final BundleContext bundleContext;
    private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
    private final BpcServicesTracker<EventManager> eventManagerTracker;
    /**
     * Insertion order is load order; destroyModules walks it backwards.
     */
    private final Map<String, Module> loadedModules = new LinkedHashMap<>();

    public ModuleManagerImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        this.openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
        this.eventManagerTracker = new BpcServicesTracker<>(bundleContext, EventManager.class);
    }

    /**
     * The modules the core cannot live without; the licence does not limit them.
     */
    public static boolean isCantLiveWithoutModule(Module module) {
        // Only the core module and the backend connections module count, compared by id.
        String moduleId = module.getModuleId();
        return CoreModule.MODULE_ID.equals(moduleId) || BackendConnectionsModule.MODULE_ID.equals(moduleId);
    }

    public synchronized void loadModules() {
        // Each module is created and loaded before the next one is created; the log service module
        // needs this because its creation reads a setting from the already loaded core module's
        // configuration.
        for (String moduleId : MODULE_IDS) {
            loadModule(createModule(moduleId));
        }
    }

    /** The modules in the order they are loaded: _core first, whose handlers follow the others. */
    private static final List<String> MODULE_IDS = List.of(CoreModule.MODULE_ID, BackendConnectionsModule.MODULE_ID, LogServiceModule.MODULE_ID, ReplicationModule.MODULE_ID);

    private Module createModule(String moduleId) {
        // An id outside the four known ones is rejected with IllegalArgumentException.
        switch (moduleId) {
            case CoreModule.MODULE_ID:
                return new CoreModule(this, bundleContext.getBundle());
            case BackendConnectionsModule.MODULE_ID:
                return new BackendConnectionsModule(this);
            case LogServiceModule.MODULE_ID:
                // getModule returns null unless the core module is already loaded, so this case
                // depends on the MODULE_IDS order.
                return new LogServiceModule(this, getModule(CoreModule.MODULE_ID).getConfiguration()
                        .getSetting(LogServiceModule.DEFAULT_LOG_SERVICE_INDICES_BACKUP_SETTING_NAME));
            case ReplicationModule.MODULE_ID:
                return new ReplicationModule(this);
            default:
                throw new IllegalArgumentException("Unknown module " + moduleId);
        }
    }

    /**
     * Another server changed a module's settings: the module is loaded again from the stored
     * settings. The message payload names the module as moduleId; without one, all modules are.
     */
    public void handleOpenSearchBpcPluginBroadcastWebsocketMessage(BroadcastWebsocketMessage message) {
        Object payload = message.getPayload();
        // A payload that is not a map, or a map with no moduleId, leaves moduleId null.
        Object moduleId = payload instanceof Map ? ((Map<?, ?>) payload).get("moduleId") : null;
        // Takes the same lock as the synchronized methods, so no lookup sees a half-reloaded set
        // of modules.
        synchronized (this) {
            // Example: if moduleId names a loaded module, that module is destroyed and replaced by
            // a new one; an unknown or missing id reloads every module instead.
            Module module = moduleId == null ? null : loadedModules.get(moduleId.toString());
            if (module == null) {
                reloadAllModules();
            } else {
                module.destroy();
                loadModule(createModule(module.getModuleId()));
            }
        }
    }

    private void loadModule(Module module) {
        String moduleId = module.getModuleId();
        LOG.info("Loading the module " + moduleId);
        // The bundle is set before the configuration, and the module is registered before the
        // events fire, so listeners can find it through getModule.
        module.setModuleBundle(bundleContext.getBundle());
        module.setConfiguration(readModuleConfiguration(module));
        loadedModules.put(moduleId, module);
        fireEvent(EventRegistration.TOPIC_BACKEND_MODULE_LOADED, DictionaryUtil.dictionaryOf(EventRegistration.PROPERTY_MODULE_ID, moduleId, EventRegistration.PROPERTY_MODULE, module));
        if (module instanceof BackendConnectionsModule) {
            // Only the backend connections module creates internal instances; a failure is logged
            // and the second event still fires.
            try {
                ((BackendConnectionsModule) module).createMissingInternalInstances();
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Failed to create the internal instances of the module " + moduleId, ex);
            }
        }
        fireEvent(EventRegistration.TOPIC_BACKEND_MODULE_LOADED_AND_AUTO_CREATE_DONE, DictionaryUtil.dictionaryOf(EventRegistration.PROPERTY_MODULE_ID, moduleId, EventRegistration.PROPERTY_MODULE, module));
    }

    /**
     * The module's defaults with the stored values over them, all stored again so the index holds
     * every setting. Without OpenSearch, the defaults.
     */
    private ModuleConfiguration readModuleConfiguration(Module module) {
        // Starts from the defaults, so a default that is missing from the index is still present
        // and gets written back below.
        Map<String, Setting> settings = new LinkedHashMap<>(module.getDefaultConfiguration().getSettings());
        try {
            OpenSearchService oss = openSearchServiceTracker.getService();
            for (Map<String, Object> document : ModuleConfigurationPersistenceHandler.readModuleDocuments(oss, module.getModuleId())) {
                // Instance documents are left to getModuleInstanceConfiguration; only module-level
                // documents replace defaults, matched by name.
                if (ModuleConfiguration.isNoModuleInstanceId((String) document.get("instanceId"))) {
                    Setting setting = ModuleConfigurationPersistenceHandler.toSetting(document);
                    settings.put(setting.getName(), setting);
                }
            }
            ModuleConfigurationImpl configuration = new ModuleConfigurationImpl(module, settings, this);
            // Stores every merged setting, defaults included, with no instance type, so after a
            // successful load the index holds every setting of the module.
            for (Setting setting : configuration.getSettings().values()) {
                ModuleConfigurationPersistenceHandler.storeSetting(oss, null, setting);
            }
            // A single moduleUpdated event carries the full list of settings.
            fireUpdated(configuration, new ArrayList<>(configuration.getSettings().values()));
            return configuration;
        } catch (ServiceNotFoundException | OpenSearchRelatedException ex) {
            LOG.log(Level.SEVERE, "Failed to read the settings of the module " + module.getModuleId() + ", using its defaults.", ex);
            return new ModuleConfigurationImpl(module, settings, this);
        }
    }

    private void fireEvent(String topic, Dictionary<String, ?> properties) {
        try {
            // A missing EventManager is only logged, so loading and storing go on without events.
            eventManagerTracker.getService().fireEvent(topic, properties);
        } catch (ServiceNotFoundException ex) {
            LOG.log(Level.WARNING, "Failed to fire the event " + topic, ex);
        }
    }

    @Override
    public synchronized Module getModuleById(String moduleId) throws ModuleNotFoundException {
        // getModuleById throws for an unknown id, where getModule returns null.
        Module module = loadedModules.get(moduleId);
        if (module == null) {
            throw new ModuleNotFoundException(moduleId);
        }
        return module;
    }

    @Override
    public synchronized Module getModule(String moduleId) {
        return loadedModules.get(moduleId);
    }

    @Override
    public synchronized Map<String, Module> getLoadedModules() {
        // A copy, so callers can iterate it while modules are being reloaded.
        return new LinkedHashMap<>(loadedModules);
    }

    @Override
    public Map<String, Module> getAllModules() {
        // Only loaded modules exist here, so this returns the same copy as getLoadedModules.
        return getLoadedModules();
    }

    @Override
    public synchronized <T extends Module> T getModuleByClass(Class<T> moduleClass) throws ModuleNotFoundException {
        // The first loaded module, in load order, that is an instance of the class or of a
        // subclass is returned.
        for (Module module : loadedModules.values()) {
            if (moduleClass.isInstance(module)) {
                return moduleClass.cast(module);
            }
        }
        throw new ModuleNotFoundException(moduleClass.getSimpleName());
    }

    /**
     * No module checks its settings beyond what it stores, so there are no warnings.
     */
    @Override
    public List<FrontendWarningException> validateModuleSettings(String moduleId, Collection<Setting> existingSettings, List<Setting> newSettings) {
        // Always a new, empty, mutable list.
        return new ArrayList<>();
    }

    @Override
    public List<FrontendWarningException> validateModuleInstanceSettings(String moduleId, String moduleInstanceId, String instanceType, Collection<Setting> existingSettings, List<Setting> newSettings) {
        return new ArrayList<>();
    }

    /**
     * A data source is tested by opening a connection from its pool; other instances have no test.
     */
    @Override
    public void performConnectionTest(ModuleInstance moduleInstance, Map<String, Object> testData) throws Exception {
        // Decided by the instance type; a data source is looked up in the DatabaseManager by the
        // instance's module id.
        if (BackendConnectionsModule.INSTANCE_TYPE_DATA_SOURCE.equals(moduleInstance.getInstanceType())) {
            // Both the temporary tracker and the connection are closed when the block ends,
            // whatever its outcome.
            try (BpcServicesTracker<DatabaseManager> databaseManagerTracker = new BpcServicesTracker<>(bundleContext, DatabaseManager.class);
                 Connection connection = databaseManagerTracker.getService().getDataSource(moduleInstance.getModuleId()).getConnection()) {
                // isValid waits at most 10 seconds; an invalid connection is reported the same way
                // as any SQL failure.
                if (!connection.isValid(10)) {
                    throw new SQLException("The connection is not valid.");
                }
                return;
            } catch (SQLException ex) {
                // Only SQLException becomes a ConnectionTestException; other exceptions pass
                // through unchanged.
                throw new ConnectionTestException(CoreErrorCode.DATABASE_EXCEPTION, "The data source '${dataSource}' cannot connect: ${error}",
                        MapUtil.mapOf("dataSource", moduleInstance.getModuleId(), "error", ex.getMessage()), ex);
            }
        }
        // Reached only for instance types other than the data source type.
        throw new SystemException(CoreErrorCode.UNSUPPORTED_OPERATION, "Module instances of type '${instanceType}' have no connection test.",
                MapUtil.mapOf("instanceType", moduleInstance.getInstanceType()));
    }

    @Override
    public Map<String, ModuleConfiguration> getModuleInstanceConfiguration(InstantiableModule module) throws SettingException, ServiceNotFoundException, OpenSearchRelatedException {
        Map<String, Map<String, Setting>> settingsByInstance = new LinkedHashMap<>();
        Map<String, String> typeByInstance = new LinkedHashMap<>();
        // Module-level documents are skipped; the rest are grouped by instance id in the order the
        // search returned them.
        for (Map<String, Object> document : ModuleConfigurationPersistenceHandler.readModuleDocuments(openSearchServiceTracker.getService(), module.getModuleId())) {
            String instanceId = (String) document.get("instanceId");
            if (!ModuleConfiguration.isNoModuleInstanceId(instanceId)) {
                Setting setting = ModuleConfigurationPersistenceHandler.toSetting(document);
                settingsByInstance.computeIfAbsent(instanceId, id -> new LinkedHashMap<>()).put(setting.getName(), setting);
                // If an instance's documents disagree on the type, the last one read wins.
                typeByInstance.put(instanceId, (String) document.get("instanceType"));
            }
        }
        Map<String, ModuleConfiguration> result = new LinkedHashMap<>();
        // Each instance becomes a configuration with this manager as its callback, so later
        // changes to it are stored and announced.
        settingsByInstance.forEach((instanceId, settings) -> result.put(instanceId,
                new ModuleConfigurationImpl(module, instanceId, typeByInstance.get(instanceId), settings, this)));
        return result;
    }

    @Override
    public ModuleConfiguration manageConfigurationPersistence(ModuleInstance moduleInstance, ModuleConfiguration moduleConfiguration) throws SettingException {
        InstantiableModule parent = moduleInstance.getParentModule();
        String instanceType = moduleInstance.getInstanceType();
        // Instance-type defaults come first, then the given settings over them by name, so every
        // default is present.
        Map<String, Setting> settings = new LinkedHashMap<>(parent.getDefaultInstanceConfiguration(instanceType).getSettings());
        settings.putAll(moduleConfiguration.getSettings());
        // The returned configuration, not the given one, is wired to this manager for later
        // stores.
        ModuleConfigurationImpl managed = new ModuleConfigurationImpl(parent, moduleInstance.getModuleId(), instanceType, settings, this);
        // Every merged setting is written now; a failure throws SettingException partway through
        // and leaves the earlier writes stored.
        for (Setting setting : managed.getSettings().values()) {
            store(instanceType, setting);
        }
        return managed;
    }

    private void store(String instanceType, Setting setting) throws SettingException {
        try {
            ModuleConfigurationPersistenceHandler.storeSetting(openSearchServiceTracker.getService(), instanceType, setting);
        } catch (ServiceNotFoundException | OpenSearchRelatedException ex) {
            // A failed service lookup or OpenSearch failure becomes a SettingException naming the
            // setting, module and instance.
            throw new SettingException(CoreErrorCode.MODULE_SETTINGS_SAVE_FAILED, "Failed to save the setting '${name}' of '${moduleId}/${instanceId}': ${error}",
                    MapUtil.mapOf("name", setting.getName(), "moduleId", setting.getModuleId(), "instanceId", setting.getInstanceId(), "error", ex.getMessage()), ex);
        }
    }

    @Override
    public void settingUpdated(ModuleConfigurationImpl configuration, Setting setting, boolean silent) throws SettingException {
        // Stored first; the event follows only after a successful write, and only when the update
        // is not silent.
        store(configuration.getInstanceType(), setting);
        if (!silent) {
            fireUpdated(configuration, new ArrayList<>(List.of(setting)));
        }
    }

    /**
     * Every stored change of settings is told: moduleUpdated for a module's own settings,
     * moduleInstanceUpdated for an instance's.
     */
    private void fireUpdated(ModuleConfigurationImpl configuration, List<Setting> settings) {
        // The configuration's instance id decides the topic; instance events also carry the
        // instance id and type.
        if (ModuleConfiguration.isNoModuleInstanceId(configuration.getInstanceId())) {
            fireEvent(EventRegistration.TOPIC_MODULE_UPDATED, DictionaryUtil.dictionaryOf(
                    EventRegistration.PROPERTY_MODULE_ID, configuration.getModuleId(), EventRegistration.PROPERTY_SETTING, settings));
        } else {
            fireEvent(EventRegistration.TOPIC_MODULE_INSTANCE_UPDATED, DictionaryUtil.dictionaryOf(
                    EventRegistration.PROPERTY_MODULE_ID, configuration.getModuleId(), "moduleInstanceId", configuration.getInstanceId(),
                    "moduleInstanceType", configuration.getInstanceType(), EventRegistration.PROPERTY_SETTING, settings));
        }
    }

    @Override
    public void settingRemoved(ModuleConfigurationImpl configuration, Setting setting) throws SettingException {
        try {
            // No event fires here; ModuleConfigurationImpl fires its property change after this
            // returns.
            ModuleConfigurationPersistenceHandler.removeSetting(openSearchServiceTracker.getService(), setting);
        } catch (ServiceNotFoundException | OpenSearchRelatedException ex) {
            throw new SettingException(CoreErrorCode.MODULE_SETTINGS_DELETE_FAILED, "Failed to delete the setting '${name}': ${error}",
                    MapUtil.mapOf("name", setting.getName(), "error", ex.getMessage()), ex);
        }
    }

    @Override
    public void deleteModuleInstance(String moduleId, String moduleInstanceId) throws SettingException {
        try {
            // Removes all stored settings of the instance with one delete-by-query.
            ModuleConfigurationPersistenceHandler.removeInstanceSettings(openSearchServiceTracker.getService(), moduleId, moduleInstanceId);
        } catch (ServiceNotFoundException | OpenSearchRelatedException ex) {
            throw new SettingException(CoreErrorCode.MODULE_SETTINGS_DELETE_FAILED, "Failed to delete the settings of '${moduleId}/${instanceId}': ${error}",
                    MapUtil.mapOf("moduleId", moduleId, "instanceId", moduleInstanceId, "error", ex.getMessage()), ex);
        }
    }

    /**
     * Destroys every module and loads them again from the stored settings.
     */
    @Override
    public synchronized void reloadAllModules() {
        // Runs under this object's lock, so no lookups interleave with the destroy and the load.
        destroyModules();
        loadModules();
    }

    private void destroyModules() {
        List<Module> modules = new ArrayList<>(loadedModules.values());
        // Cleared before destroying, so getModule already returns null while the destroy calls
        // run.
        loadedModules.clear();
        // Reverse load order: _core, loaded first, is destroyed last.
        for (int i = modules.size() - 1; i >= 0; i--) {
            try {
                modules.get(i).destroy();
            } catch (RuntimeException ex) {
                LOG.log(Level.SEVERE, "Failed to destroy the module " + modules.get(i).getModuleId(), ex);
            }
        }
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public synchronized void shutdownService() {
        // The modules are destroyed before the trackers are stopped.
        destroyModules();
        BpcServicesTracker.stopAll(this);
    }
}
