/*
 * Manages the instances of a module: it keeps them in a map, rebuilds them whenever a new module
 * configuration is set, and creates new ones by reflection from the instance class the subclass
 * names. setConfiguration destroys the current instances, reads the stored instance configurations
 * from the module manager, and recreates each one through the private createModuleInstance. That
 * method checks the ID, enforces the license instance limit, wraps the settings, picks a
 * constructor, registers the instance and fires a created event. setModuleBundle has to run before
 * any instance is created, because the license check and the event come from the trackers it
 * starts. destroy tears down the instances, the configuration listener and those trackers.
 */
package de.solnotor.bpc.module;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.LicenseException;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.ModuleInstanceCreateException;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.license.LicenseService;
import de.solnotor.bpc.core.opensearch.ModuleConfigurationImpl;
import de.solnotor.bpc.core.opensearch.ModuleConfigurationPersistenceCallback;
import de.solnotor.bpc.core.opensearch.ModuleManagerImpl;
import de.solnotor.bpc.util.DictionaryUtil;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.opensearch.OpenSearchException;
import org.opensearch.core.rest.RestStatus;
import org.osgi.framework.Bundle;

/**
 * Registers itself as a listener on the module configuration, but propertyChange only logs the
 * event, so only setConfiguration rebuilds instances.
 */
public abstract class AbstractInstantiableModule implements InstantiableModule, PropertyChangeListener {

    private final static Logger LOG = Logger.getLogger(AbstractInstantiableModule.class.getName());

    /**
     * Current module configuration that this module listens to; setConfiguration replaces it and
     * destroy sets it to null.
     */
    private ModuleConfiguration moduleConfiguration;

    /**
     * Registry of live instances, keyed by each instance's own getModuleId value;
     * getModuleInstance and deleteModuleInstance lowercase their argument before looking up a key.
     */
    private Map<String, ModuleInstance> instances;
    /**
     * Counts registered instances whose internalInstance setting is not true, and is compared with
     * the license limit. setConfiguration resets it, a registration increments it and a deletion
     * decrements it.
     */
    private int licenseRelevantInstanceCounter;
    private ModuleManager moduleManager;
    /**
     * Filled in the constructor, which runs before any subclass field initializers, so
     * getModuleInstanceClass must not depend on subclass instance state.
     */
    private Class<? extends ModuleInstance> instanceClass;
    private Bundle moduleBundle;
    /**
     * Filled lazily on the first getCachedDefaultConfiguration call; nothing in this class clears
     * it.
     */
    private ModuleConfiguration _cachedDefaultModuleConfiguration;
    /**
     * One cached default instance configuration per instance type, with a null type stored under
     * "none".
     */
    private Map<String, ModuleConfiguration> _cachedDefaultInstanceConfigurations = new HashMap<>();
    /**
     * Both trackers are created in setModuleBundle; until then they are null.
     */
    private BpcServicesTracker<LicenseService> licenseServiceTracker;
    private BpcServicesTracker<EventManager> eventManagerTracker;

    public AbstractInstantiableModule(ModuleManager moduleManager) {

        this.moduleManager = moduleManager;

        instanceClass = this.getModuleInstanceClass(); // cache the instance class for the instance creation
        instances = new HashMap<>();
        licenseRelevantInstanceCounter = 0;
    }

    @Override
    public void destroy() {

        LOG.info(getClass().getSimpleName() + ": destroy");

        // Each instance has its own catch, so one that throws does not keep the others alive.
        if (instances != null && !instances.isEmpty()) {
            for (ModuleInstance moduleInstance : instances.values()) {
                try {
                    moduleInstance.destroy();
                } catch (Throwable t) {
                    LOG.log(Level.SEVERE, getClass().getSimpleName() + ": Cannot destroy the module instances.", t);
                }
            }
        }

        // The listener is detached before the configuration is destroyed, so that its teardown no
        // longer notifies this module.
        ModuleConfiguration currentModuleConfiguration = this.moduleConfiguration;
        if (currentModuleConfiguration != null) {
            currentModuleConfiguration.removePropertyChangeListener(this);
            currentModuleConfiguration.destroy();
        }
        this.moduleConfiguration = null;

        // After this, any creation path that reaches a tracker fails, and getModuleManager returns
        // null once the next line runs.
        BpcServicesTracker.stopAll(this);

        this.moduleManager = null;
    }

    @Override
    public Bundle getModuleBundle() {
        return moduleBundle;
    }

    @Override
    public void setModuleBundle(Bundle moduleBundle) {

        this.moduleBundle = moduleBundle;

        // Start the service trackers!
        BpcServicesTracker.stopAll(this);
        // Both trackers are bound to the new bundle's context; a null bundle throws
        // NullPointerException here, after the field has already been set.
        this.licenseServiceTracker = new BpcServicesTracker<>(moduleBundle.getBundleContext(), LicenseService.class);
        this.eventManagerTracker = new BpcServicesTracker<>(moduleBundle.getBundleContext(), EventManager.class);
    }

    protected String getNextInstanceId() {
        // Lowercased module ID plus the current epoch milliseconds, e.g. module "Mail" at time
        // 1234 gives "mail1234". The result passes isValidModuleInstanceId only if the lowercased
        // module ID uses just a-z, 0-9, '-' and '_'.
        return getModuleId().toLowerCase() + new Date().getTime();
    }

    @Override
    public boolean usesInstanceTypes() {
        // This base class returns null from getSupportedInstanceTypes, so it is false unless a
        // subclass returns a non-empty array.
        String[] supportedInstanceTypes = getSupportedInstanceTypes();
        return (supportedInstanceTypes != null && supportedInstanceTypes.length > 0);
    }

    @Override
    public String[] getSupportedInstanceTypes() {
        return null;
    }

    @Override
    public ModuleConfiguration getInstanceConfiguration(String moduleInstanceId) {

        // Unlike getModuleInstance, the ID is not lowercased here, so the caller must pass the key
        // exactly as stored; an unknown ID yields null.
        ModuleInstance instance = this.instances.get(moduleInstanceId);
        ModuleConfiguration mc = null;
        if (instance != null) {
            mc = instance.getConfiguration();
        }
        return mc;
    }

    public ModuleConfiguration getCachedDefaultConfiguration() {

        LOG.fine(getClass().getSimpleName() + " (" + getModuleId() + "): getCachedDefaultConfiguration");

        // getDefaultConfiguration runs only once per module object. Later calls reuse its settings
        // but build a new configuration object, stamped with the current module ID, each time.
        if (this._cachedDefaultModuleConfiguration == null) {
            this._cachedDefaultModuleConfiguration = getDefaultConfiguration();
        }

        // Return a fresh copy of the cached configuration with the module ID set
        return ModuleConfigurationBuilder
                .newInstance()
                .withModuleId(getModuleId())
                .addSettings(this._cachedDefaultModuleConfiguration.getSettings().values())
                .build();
    }

    @Override
    public abstract ModuleConfiguration getDefaultConfiguration();

    @Override
    public abstract String getModuleId();

    @Override
    public abstract String getModuleName();

    @Override
    public void setConfiguration(ModuleConfiguration moduleConfiguration) {

        LOG.info(getClass().getSimpleName() + " (" + getModuleId() + "): setConfiguration moduleConfiguration=" + moduleConfiguration);

        // The old configuration is detached first so that it stops notifying this module once it
        // is replaced.
        ModuleConfiguration oldModuleConfiguration = this.moduleConfiguration;
        if (oldModuleConfiguration != null) {
            oldModuleConfiguration.removePropertyChangeListener(this);
        }

        // A null configuration throws NullPointerException here, after the old listener was
        // removed but before the field or the instances change.
        moduleConfiguration.addPropertyChangeListener(this);
        this.moduleConfiguration = moduleConfiguration;

        LOG.info(getClass().getSimpleName() + " (" + getModuleId() + "): Destroying existing module instances");
        // Every existing instance is destroyed before the map is cleared; a failure is logged
        // without its stack trace and the loop moves on to the next instance.
        for (ModuleInstance moduleInstance : instances.values()) {
            try {
                LOG.info(getClass().getSimpleName() + " (" + getModuleId() + "): Destroying the existing module instance: " + moduleInstance);
                moduleInstance.destroy();
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, getClass().getSimpleName() + " (" + getModuleId() + "): Could not destroy the existing module instance: " + moduleInstance);
            }
        }

        LOG.info(getClass().getSimpleName() + " (" + getModuleId() + "): Clearing the module instances container");
        // The counter is reset with the map because each recreated instance increments it again
        // inside createModuleInstance.
        this.instances.clear();
        licenseRelevantInstanceCounter = 0;

        LOG.info(getClass().getSimpleName() + " (" + getModuleId() + "): Creating the module instances");

        try {
            // Stored instance configurations, keyed by instance ID, come from the module manager
            // for this module.
            Map<String, ModuleConfiguration> instanceMap = moduleManager.getModuleInstanceConfiguration(this);
            for (Map.Entry<String, ModuleConfiguration> instanceEntry : instanceMap.entrySet()) {
                try {
                    String instanceId = instanceEntry.getKey();
                    ModuleConfiguration instanceModuleConfiguration = instanceEntry.getValue();
                    String instanceType;
                    // Only ModuleConfigurationImpl carries an instance type; any other
                    // implementation is recreated with the type "none".
                    if (instanceModuleConfiguration instanceof ModuleConfigurationImpl) {
                        instanceType = ((ModuleConfigurationImpl) instanceModuleConfiguration).getInstanceType();
                    } else {
                        instanceType = "none";
                    }

                    // Passes true as calledFromModuleInitialization, which the shown creation code
                    // only writes to its trace log. Each failure is caught per entry, so an
                    // instance over the license limit is skipped while later internal instances
                    // are still created.
                    createModuleInstance(instanceId, instanceType, instanceModuleConfiguration, true);
                } catch (ModuleInstanceCreateException e) {
                    LOG.log(Level.WARNING, getClass().getSimpleName() + " (" + getModuleId() + "): Can't create module instance. General error.", e);
                } catch (LicenseException e) {
                    LOG.log(Level.WARNING, getClass().getSimpleName() + " (" + getModuleId() + "): Can't create module instance. License error.", e);
                } catch (SettingException e) {
                    LOG.log(Level.WARNING, getClass().getSimpleName() + " (" + getModuleId() + "): Can't create module instance. Setting error.", e);
                }
            }
        } catch (OpenSearchException ex) {
            // NOT_FOUND means the instance index does not exist yet, so the module simply runs
            // with no instances; any other status is logged as severe.
            if (ex.status() == RestStatus.NOT_FOUND) {
                LOG.warning(getClass().getSimpleName() + " (" + getModuleId() + "): Failed to read the module instance settings. The '" + ex.getIndex() + "' index is missing. Should happen only on first start or when someone deleted that index!");
            } else {
                LOG.log(Level.SEVERE, "Unhandled exception in AbstractInstantiableModule.setConfiguration(). Please report the occurred RestStatus '" + ex.status() + "' to the BPC developers.", ex);
            }
        } catch (SettingException | ServiceNotFoundException | OpenSearchRelatedException ex) {
            // These end the whole rebuild; instances created before the failure stay registered.
            LOG.log(Level.WARNING, getClass().getSimpleName() + " (" + getModuleId() + "): Can't re-create the module instances.", ex);
        }
    }

    @Override
    public ModuleConfiguration getConfiguration() {
        return moduleConfiguration;
    }

    @Override
    public abstract ModuleConfiguration getDefaultInstanceConfiguration();

    @Override
    public ModuleConfiguration getDefaultInstanceConfiguration(String instanceType) {
        // Ignores the type and returns the single default; modules that use instance types
        // override this.
        return this.getDefaultInstanceConfiguration();
    }

    public ModuleConfiguration getCachedDefaultInstanceConfiguration(String instanceType) {

        LOG.fine(getClass().getSimpleName() + " (" + getModuleId() + "): getCachedDefaultInstanceConfiguration instanceType=" + instanceType);

        // Mapping null to "none" makes null and "none" share one cache entry, and the subclass is
        // then asked for the "none" default.
        if (instanceType == null) {
            instanceType = "none";
        }

        ModuleConfiguration cachedModuleConfiguration = this._cachedDefaultInstanceConfigurations.get(instanceType);

        if (cachedModuleConfiguration == null) {
            cachedModuleConfiguration = this.getDefaultInstanceConfiguration(instanceType);
            this._cachedDefaultInstanceConfigurations.put(instanceType, cachedModuleConfiguration);
        }

        // Return a fresh copy of the cached configuration without an instance ID
        return ModuleConfigurationBuilder
                .newInstance()
                .withModuleId(getModuleId())
                .withInstanceId(null)
                .withInstanceType(instanceType)
                .addSettings(cachedModuleConfiguration.getSettings().values())
                .build();
    }

    @Override
    public Map<String, ModuleInstance> getModuleInstances() {
        // Returns a new map, so callers can't add or remove registry entries, but the instance
        // objects themselves are shared.
        return new HashMap<>(instances);
    }

    @Override
    public ModuleInstance getModuleInstance(String moduleInstanceId) {
        // Lowercases the argument to match the stored keys; a null ID throws NullPointerException.
        return this.instances.get(moduleInstanceId.toLowerCase());
    }

    @Override
    public @NotNull
    ModuleInstance getModuleInstanceById(String moduleInstanceId) throws ModuleInstanceNotFoundException {
        // Same lookup as getModuleInstance, but a miss throws instead of returning null.
        ModuleInstance moduleInstance = this.getModuleInstance(moduleInstanceId);
        if (moduleInstance == null) {
            throw new ModuleInstanceNotFoundException(getModuleId(), moduleInstanceId);
        }
        return moduleInstance;
    }

    @Override
    public @NotNull
    ModuleInstance getModuleInstanceByIdOrName(String moduleInstanceIdOrName) throws ModuleInstanceNotFoundException {

        LOG.fine("getModuleInstanceByIdOrName moduleInstanceIdOrName:" + moduleInstanceIdOrName);

        // The ID is tried first, so an instance whose ID equals another instance's name wins.
        ModuleInstance moduleInstance = this.getModuleInstance(moduleInstanceIdOrName);

        if (moduleInstance != null) {
            return moduleInstance;
        }

        List<ModuleInstance> moduleInstances = getModuleInstancesByName(moduleInstanceIdOrName);
        // The name must identify exactly one instance; for example, two instances both named
        // "Sales" make this throw, as does no match.
        if (moduleInstances.size() == 1) {
            return moduleInstances.get(0);
        }

        throw new ModuleInstanceNotFoundException(getModuleId(), moduleInstanceIdOrName);
    }

    @Override
    public @NotNull
    List<ModuleInstance> getModuleInstancesByName(String instanceName) {

        LOG.fine("getModuleInstancesByName moduleName:" + instanceName);

        List<ModuleInstance> result = new ArrayList<>();

        // A null or empty name returns an empty list rather than matching instances without a
        // name.
        if (StringUtil.isNullOrEmpty(instanceName)) {
            return result;
        }

        for (ModuleInstance moduleInstance : this.instances.values()) {
            // Names are read from the "module_name" setting and compared case-sensitively. A
            // non-String value there throws ClassCastException at the cast below.
            Setting moduleNameSetting = moduleInstance.getConfiguration().getSetting("module_name");
            if (moduleNameSetting != null) {
                String moduleNameSettingValue = (String) moduleNameSetting.getValue();
                if (!StringUtil.isNullOrEmpty(moduleNameSettingValue) && instanceName.equals(moduleNameSettingValue)) {
                    result.add(moduleInstance);
                }
            }
        }

        return result;
    }

    @Override
    public @NotNull
    List<ModuleInstance> getModuleInstancesByInstanceType(String instanceType) {

        LOG.fine("getModuleInstancesByInstanceType instanceType:" + instanceType);

        List<ModuleInstance> result = new ArrayList<>();

        // A null or empty type matches nothing; otherwise the instance types are compared ignoring
        // case.
        if (StringUtil.isNullOrEmpty(instanceType)) {
            return result;
        }

        for (ModuleInstance moduleInstance : this.instances.values()) {
            if (instanceType.equalsIgnoreCase(moduleInstance.getInstanceType())) {
                result.add(moduleInstance);
            }
        }

        return result;
    }

    @Override
    public @NotNull
    List<ModuleInstance> getUseableModuleInstances(UserSession userSession) {

        LOG.fine("getUseableModuleInstances userSession:" + userSession);

        List<ModuleInstance> result = new ArrayList<>();

        // Without a session no instance is usable; otherwise the session's use right decides for
        // each instance.
        if (userSession == null) {
            return result;
        }

        for (ModuleInstance moduleInstance : this.instances.values()) {
            if (userSession.hasUseModuleInstanceRight(moduleInstance)) {
                result.add(moduleInstance);
            }
        }

        return result;
    }

    @Override
    public ModuleInstance createModuleInstance(String instanceType) throws ModuleInstanceCreateException, LicenseException, SettingException {
        // These public overloads supply a generated ID and/or the uncached default instance
        // configuration for the type, and all pass false as calledFromModuleInitialization.
        return createModuleInstance(getNextInstanceId(), instanceType, getDefaultInstanceConfiguration(instanceType), false);
    }

    @Override
    public ModuleInstance createModuleInstance(String instanceId, String instanceType) throws ModuleInstanceCreateException, LicenseException, SettingException {
        return createModuleInstance(instanceId, instanceType, getDefaultInstanceConfiguration(instanceType), false);
    }

    @Override
    public ModuleInstance createModuleInstance(String instanceType, ModuleConfiguration moduleConfiguration) throws ModuleInstanceCreateException, LicenseException, SettingException {
        return createModuleInstance(getNextInstanceId(), instanceType, moduleConfiguration, false);
    }

    @Override
    public ModuleInstance createModuleInstance(String instanceId, String instanceType, ModuleConfiguration moduleConfiguration) throws ModuleInstanceCreateException, LicenseException, SettingException {
        return createModuleInstance(instanceId, instanceType, moduleConfiguration, false);
    }

    public static boolean isValidModuleInstanceId(String instanceId) {

        if (instanceId == null) {
            return false;
        }

        // Only lowercase ASCII letters, digits, '_' and '-' are accepted, with at least one
        // character: "mail_1" passes, while "Mail-1" and "" fail.
        Pattern p = Pattern.compile("[a-z0-9_\\-]+");
        Matcher m = p.matcher(instanceId);
        return m.matches();
    }

    private ModuleInstance createModuleInstance(String instanceId, String instanceType, ModuleConfiguration moduleConfiguration, boolean calledFromModuleInitialization) throws ModuleInstanceCreateException, LicenseException, SettingException {

        LOG.finest(getClass().getSimpleName() + ": createModuleInstance instanceId:" + instanceId + ", instanceType=" + instanceType + ", moduleConfiguration:" + moduleConfiguration + ", calledFromModuleInitialization=" + calledFromModuleInitialization);

        if (!isValidModuleInstanceId(instanceId)) {
            throw new ModuleInstanceCreateException("Failed to create the instance '${instanceId}' of module '${moduleId}'. The instance ID must be lower case and contain only a-z, 0-9 and the characters '-' and '_'.", MapUtil.mapOf("moduleId", getModuleId(), "instanceId", instanceId));
        }

        // For any ID that passed the check above this changes nothing, since the pattern already
        // excludes uppercase.
        instanceId = instanceId.toLowerCase();

        // Is there a limitation by the license?
        if (!ModuleManagerImpl.isCantLiveWithoutModule(this)) {
            try {
                // A null limit means the license has no limit entry for this module. Otherwise,
                // with a limit of 3 and a counter at 3 the creation is refused, while a counter at
                // 2 passes and reaches 3 after registration. The logged InstanceCount is the map
                // size, which also includes internal instances.
                Integer currentLimit = licenseServiceTracker.getService().getInstanceLimit(this);
                if (currentLimit != null) {
                    if (!isLicenseRelevant(moduleConfiguration)) {
                        LOG.finest("Skip license limit check for this instance. It's free of charge");
                    } else {
                        if (licenseRelevantInstanceCounter >= currentLimit) {
                            LOG.warning("Module instance limit reached. Limit: " + currentLimit + " InstanceCount: " + instances.size());
                            throw new LicenseException(CoreErrorCode.LICENSE_MODULE_INSTANCE_LIMIT_REACHED, "Failed to create module instance. Module instance limit reached. Limit for module '${moduleId}' = ${limit}", MapUtil.mapOf("moduleId", this.getModuleId(), "limit", currentLimit));
                        }
                        LOG.finest("Module instance limit NOT reached. Limit: " + currentLimit + " InstanceCount: " + instances.size());
                    }
                } else {
                    LOG.fine("didn't find MODULE_INSTANCE_LIMIT entry for " + getModuleId());
                }
            } catch (LicenseException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new LicenseException(CoreErrorCode.LICENSE_CHECK_FAILED, "Failed to check license: ${error}", MapUtil.mapOf("error", ex.getLocalizedMessage()), ex);
            }
        }

        try {

            // The caller's settings are rebound to this module, ID and type. The module manager is
            // cast to the persistence callback; a ClassCastException here is not among the caught
            // types and propagates unwrapped.
            ModuleConfiguration moduleInstanceConfiguration = new ModuleConfigurationImpl(this, instanceId, instanceType, moduleConfiguration.getSettings(), (ModuleConfigurationPersistenceCallback) this.moduleManager);

            Constructor moduleConstructor;
            ModuleInstance moduleInstance;

            // The four-argument constructor (module, configuration, ID, type) is preferred; the
            // three-argument one is used only when that one is absent.
            moduleConstructor = getConstructorWithInstanceType();

            // Create the instance with the new constructor signature containing the instance type
            if (moduleConstructor != null) {
                moduleInstance = (ModuleInstance) moduleConstructor.newInstance(this, moduleInstanceConfiguration, instanceId, instanceType);
            } else {

                // Fallback to the old constructor
                moduleConstructor = getConstructorWithoutInstanceType();
                if (moduleConstructor == null) {
                    // A RuntimeException is not in the multi-catch below, so it reaches the caller
                    // unwrapped rather than as ModuleInstanceCreateException.
                    throw new RuntimeException("The instance class implementation (" + instanceClass.getName() + ") does not have the required constructor.");
                }
                moduleInstance = (ModuleInstance) moduleConstructor.newInstance(this, moduleInstanceConfiguration, instanceId);
            }

            // The manager returns the configuration whose persistence it manages; it replaces the
            // one the constructor received and supplies the settings sent in the event below.
            ModuleConfiguration managedMc = moduleManager.manageConfigurationPersistence(moduleInstance, moduleInstance.getConfiguration());
            moduleInstance.setConfiguration(managedMc);

            // Map.put replaces any entry that already has the same key. The counter changes only
            // after a successful registration, so a constructor failure leaves it untouched.
            instances.put(moduleInstance.getModuleId(), moduleInstance);

            if (isLicenseRelevant(moduleInstance)) {
                licenseRelevantInstanceCounter++;
            }

            // A missing event manager service is only logged; the instance stays registered and is
            // returned. A null type is sent as "none".
            try {
                // Send a module instance created event
                eventManagerTracker.getService().fireEvent("de/solnotor/bpc/core/Configuration/moduleInstanceCreated", DictionaryUtil.dictionaryOf("moduleId", getModuleId(), "moduleInstanceId", instanceId, "moduleInstanceType", (instanceType == null) ? "none" : instanceType, "setting", new ArrayList<>(managedMc.getSettings().values())));
            } catch (ServiceNotFoundException ex) {
                LOG.log(Level.WARNING, "Failed to send an module instance created event.", ex);
            }

            return moduleInstance;

        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            // Exceptions thrown inside the instance constructor arrive as
            // InvocationTargetException and are wrapped here together with their message.
            throw new ModuleInstanceCreateException("Failed to create the instance '${instanceId}' of module '${moduleId}': ${error}", MapUtil.mapOf("moduleId", getModuleId(), "instanceId", instanceId, "error", ex.getLocalizedMessage()), ex);
        }
    }

    /**
     * No-op hook that subclasses may override.
     */
    @Override
    public void moduleInstanceCreated(ModuleInstance moduleInstance) {
    }

    /**
     * No-op hook that subclasses may override.
     */
    @Override
    public void moduleInstanceUpdated(ModuleInstance moduleInstance) {
    }

    /**
     * Get the new constructor signature containing the instance type.
     */
    private Constructor getConstructorWithInstanceType() {

        // Declared constructors include non-public ones; invoking an inaccessible one throws
        // IllegalAccessException, which the caller wraps. The first match in the array is
        // returned, and the JDK does not specify the array's order.
        Constructor[] constructors = instanceClass.getDeclaredConstructors();

        for (Constructor constructor : constructors) {
            Class[] parameterTypes = constructor.getParameterTypes();

            // the new constructor signature needs 4 parameters!
            if (parameterTypes.length != 4) {
                continue;
            }

            // parameterTypes[0] must be a implementation of the Module interface
            if (!de.solnotor.bpc.api.Module.class.isAssignableFrom(parameterTypes[0])) {
                continue;
            }

            // parameterTypes[1] must be a implementation of the ModuleConfiguration interface
            if (!ModuleConfiguration.class.isAssignableFrom(parameterTypes[1])) {
                continue;
            }

            if (!parameterTypes[2].equals(String.class)) {
                continue;
            }

            if (!parameterTypes[3].equals(String.class)) {
                continue;
            }

            return constructor;
        }

        return null;
    }

    /**
     * Get the old constructor signature without the instance type.
     */
    private Constructor getConstructorWithoutInstanceType() {

        // Uses the same matching rules as the four-argument lookup, minus the trailing instance
        // type.
        Constructor[] constructors = instanceClass.getDeclaredConstructors();

        for (Constructor constructor : constructors) {
            Class[] parameterTypes = constructor.getParameterTypes();

            // the old constructor signature needs 3 parameters!
            if (parameterTypes.length != 3) {
                continue;
            }

            // parameterTypes[0] must be a implementation of the Module interface
            if (!de.solnotor.bpc.api.Module.class.isAssignableFrom(parameterTypes[0])) {
                continue;
            }

            // parameterTypes[1] must be a implementation of the ModuleConfiguration interface
            if (!ModuleConfiguration.class.isAssignableFrom(parameterTypes[1])) {
                continue;
            }

            if (!parameterTypes[2].equals(String.class)) {
                continue;
            }

            return constructor;
        }

        return null;
    }

    @Override
    public void deleteModuleInstance(String instanceId) {

        LOG.info(getClass().getSimpleName() + ": deleteModuleInstance instanceId:" + instanceId);

        try {
            // The map keys are lower case, as getModuleInstance looks them up.
            instanceId = instanceId.toLowerCase();
            // The counter is decremented before removal. An unknown ID makes get return null, so
            // isLicenseRelevant throws NullPointerException, which the outer catch logs, and
            // nothing is removed or deleted.
            if (isLicenseRelevant(instances.get(instanceId))) {
                licenseRelevantInstanceCounter--;
            }

            ModuleInstance removedModuleInstance = instances.remove(instanceId);

            // The manager deletes the stored configuration only after the in-memory entry is gone.
            getModuleManager().deleteModuleInstance(getModuleId(), instanceId);

            // The deletion event uses the topic "moduleDeleted" and carries the removed instance
            // object.
            try {
                // Send a module instance deleted event
                this.eventManagerTracker.getService().fireEvent("de/solnotor/bpc/core/Configuration/moduleDeleted", DictionaryUtil.dictionaryOf("moduleId", getModuleId(), "moduleInstanceId", instanceId, "moduleInstanceType", removedModuleInstance.getInstanceType(), "moduleInstance", removedModuleInstance));
            } catch (ServiceNotFoundException ex) {
                LOG.log(Level.WARNING, "Failed to send an module instance deleted event.", ex);
            }

        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to delete the module instance: " + instanceId, ex);
        }
    }

    @Override
    public void moduleInstanceDeleted(ModuleInstance moduleInstance) {
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {

        LOG.info("Got a property change event: " + evt);

    }

    @Override
    public String toString() {
        return getModuleId();
    }

    @Override
    public ModuleManager getModuleManager() {
        return this.moduleManager;
    }

    /**
     * Returns the implementation class of the ModuleInstance.
     */
    public abstract Class<? extends ModuleInstance> getModuleInstanceClass();

    /**
     * Load the json file from the module bundle and return the content as map.
     *
     * @param fileName The json file name.
     * @return The parsed json as map.
     */
    public Map<String, Object> loadJsonFileAsMap(String fileName) {
        // Reads from whichever bundle setModuleBundle last stored.
        return JsonDefaultsUtil.loadJsonFileAsMap(getModuleBundle(), fileName);
    }

    /**
     * Load the json file from the module bundle and return the content as list.
     *
     * @param fileName The json file name.
     * @return The parsed json as list.
     */
    public List<Object> loadJsonFileAsList(String fileName) {
        return JsonDefaultsUtil.loadJsonFileAsList(getModuleBundle(), fileName);
    }

    /**
     * Parse a json string and return the content as map.
     *
     * @param jsonString the json as string
     * @return The parsed json as map.
     */
    public Map<String, Object> parseJsonStringAsMap(String jsonString) {
        return JsonDefaultsUtil.parseJsonStringAsMap(jsonString);
    }

    /**
     * Load the json file from the module bundle and return the content as string.
     *
     * @param fileName The json file name.
     * @return The json as string.
     */
    public String loadJsonFileAsString(String fileName) {
        return JsonDefaultsUtil.loadJsonFileAsString(getModuleBundle(), fileName);
    }

    private boolean isLicenseRelevant(ModuleInstance moduleInstance) {
        // A null instance throws NullPointerException here.
        return isLicenseRelevant(moduleInstance.getConfiguration());
    }

    private boolean isLicenseRelevant(ModuleConfiguration moduleConfiguration) {
        // false is passed as the fallback to asBoolean, so an instance counts against the license
        // unless its internalInstance setting reads as true.
        return !moduleConfiguration.getSettingValue("internalInstance").asBoolean(false);
    }
}
