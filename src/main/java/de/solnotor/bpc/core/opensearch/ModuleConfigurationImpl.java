/*
 * Holds settings by name in insertion order, each stamped with this configuration's module and
 * instance id. updateSetting puts the new setting in place, then runs the persistence callback,
 * then fires a property change; if the callback throws, the previous entry is restored and no
 * event fires. removeSetting runs the callback first and removes the setting only when the
 * callback succeeds.
 */
package de.solnotor.bpc.core.opensearch;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings of a module or module instance. With a persistence callback, every change is stored
 * through it before it takes effect; without one, the settings live in memory only.
 */
public class ModuleConfigurationImpl implements ModuleConfiguration {

    private final Module module;
    private final String moduleId;
    private final String instanceId;
    private final String instanceType;
    /**
     * Single calls are synchronized; iterating needs a lock on the map itself, which getSettings
     * takes.
     */
    private final Map<String, Setting> settings = Collections.synchronizedMap(new LinkedHashMap<>());
    private final ModuleConfigurationPersistenceCallback persistenceCallback;
    private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    /**
     * Filled on the first getDefaultSettings call and kept after that, under this object's lock.
     */
    private Map<String, Setting> defaultSettings;

    /** The configuration of an instance of the module. */
    public ModuleConfigurationImpl(InstantiableModule parent, String instanceId, String instanceType, Map<String, Setting> settings, ModuleConfigurationPersistenceCallback persistenceCallback) {
        this(parent, parent.getModuleId(), instanceId, instanceType, settings, persistenceCallback);
    }

    /** The module's own configuration. */
    public ModuleConfigurationImpl(Module module, Map<String, Setting> settings, ModuleConfigurationPersistenceCallback persistenceCallback) {
        this(module, module.getModuleId(), null, null, settings, persistenceCallback);
    }

    /** A configuration of no loaded module, such as defaults or a request's settings. */
    public ModuleConfigurationImpl(String moduleId, String instanceId, String instanceType, Map<String, Setting> settings, ModuleConfigurationPersistenceCallback persistenceCallback) {
        this(null, moduleId, instanceId, instanceType, settings, persistenceCallback);
    }

    private ModuleConfigurationImpl(Module module, String moduleId, String instanceId, String instanceType, Map<String, Setting> settings, ModuleConfigurationPersistenceCallback persistenceCallback) {
        this.module = module;
        this.moduleId = moduleId;
        // Any value that isNoModuleInstanceId accepts is stored as NO_MODULE_INSTANCE_ID, so all
        // module-level configurations share one instance id.
        this.instanceId = ModuleConfiguration.isNoModuleInstanceId(instanceId) ? NO_MODULE_INSTANCE_ID : instanceId;
        this.instanceType = instanceType;
        this.persistenceCallback = persistenceCallback;
        // Keyed by each setting's own name, not by its key in the given map; a later setting with
        // the same name replaces an earlier one.
        for (Setting setting : settings.values()) {
            this.settings.put(setting.getName(), stamped(setting));
        }
    }

    /**
     * The module's default settings for this configuration, by name; they tell which settings are
     * restricted to roles.
     */
    public synchronized Map<String, Setting> getDefaultSettings() {
        if (defaultSettings == null) {
            // Without a module there are no defaults, only an empty map.
            if (module == null) {
                defaultSettings = new LinkedHashMap<>();
            } else if (module instanceof InstantiableModule && !ModuleConfiguration.isNoModuleInstanceId(instanceId)) {
                defaultSettings = ((InstantiableModule) module).getDefaultInstanceConfiguration(instanceType).getSettings();
            } else {
                defaultSettings = module.getDefaultConfiguration().getSettings();
            }
        }
        return defaultSettings;
    }

    private Setting stamped(Setting setting) {
        // The result carries this configuration's module and instance id, whatever the given
        // setting held.
        SimpleSettingImpl copy = SimpleSettingImpl.copyOf(setting);
        copy.setModuleId(moduleId);
        copy.setInstanceId(instanceId);
        return copy;
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getInstanceType() {
        return instanceType;
    }

    @Override
    public Setting getSetting(String name) {
        return settings.get(name);
    }

    @Override
    public Map<String, Setting> getSettings() {
        synchronized (settings) {
            // Returns a new map, so callers can change it without touching the stored settings.
            return new LinkedHashMap<>(settings);
        }
    }

    @Override
    public void updateSetting(Setting setting) throws SettingException {
        updateSetting(setting, false);
    }

    @Override
    public void updateSetting(Setting setting, boolean silent) throws SettingException {
        Setting copy = stamped(setting);
        // In place before the callback stores it and tells about it, so that those told read it;
        // taken back when storing fails.
        Setting old = settings.put(copy.getName(), copy);
        if (persistenceCallback != null) {
            try {
                // silent is passed on so the callback can skip its own notification as well.
                persistenceCallback.settingUpdated(this, copy, silent);
            } catch (SettingException | RuntimeException ex) {
                // Rollback example: a name that had no entry (old is null) is removed again, and a
                // name that had one gets its previous setting back.
                if (old == null) {
                    settings.remove(copy.getName());
                } else {
                    settings.put(copy.getName(), old);
                }
                throw ex;
            }
        }
        // Listeners hear of the change only after it has been stored, and only when the update is
        // not silent.
        if (!silent) {
            propertyChangeSupport.firePropertyChange(copy.getName(), old, copy);
        }
    }

    @Override
    public void removeSetting(Setting setting) throws SettingException {
        // The callback runs before the removal, so a failed delete throws and leaves the setting
        // in memory.
        if (persistenceCallback != null) {
            persistenceCallback.settingRemoved(this, stamped(setting));
        }
        Setting old = settings.remove(setting.getName());
        // Fires even when the name had no setting, because PropertyChangeSupport fires when both
        // values are null.
        propertyChangeSupport.firePropertyChange(setting.getName(), old, null);
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    @Override
    public void destroy() {
        // Removes only the listeners; the settings stay readable.
        for (PropertyChangeListener listener : propertyChangeSupport.getPropertyChangeListeners()) {
            propertyChangeSupport.removePropertyChangeListener(listener);
        }
    }

    @Override
    public String toString() {
        return moduleId + "/" + instanceId + " " + settings.keySet();
    }
}
