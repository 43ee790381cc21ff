package de.solnotor.bpc.api;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The settings of a module or module instance, by name. A changed setting is stored and its
 * listeners get a PropertyChangeEvent named after the setting, with the setting as new value.
 */
public interface ModuleConfiguration {

    /** The instance id that module-level settings are stored under. */
    String NO_MODULE_INSTANCE_ID = "noinstance";

    Setting getSetting(String name);

    default SettingValue getSettingValue(String name) {
        Setting setting = getSetting(name);
        return new SettingValue(setting == null ? null : setting.getValue());
    }

    Map<String, Setting> getSettings();

    /** The settings of these names that the configuration has. */
    default Collection<Setting> getSettingsByName(Collection<String> names) {
        List<Setting> settings = new ArrayList<>();
        for (String name : names) {
            Setting setting = getSetting(name);
            if (setting != null) {
                settings.add(setting);
            }
        }
        return settings;
    }

    void updateSetting(Setting setting) throws SettingException;

    /**
     * With silent true, the setting is stored without telling anyone.
     */
    void updateSetting(Setting setting, boolean silent) throws SettingException;

    void removeSetting(Setting setting) throws SettingException;

    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);

    void destroy();

    static List<String> getSettingNames(Collection<? extends Setting> settings) {
        List<String> names = new ArrayList<>();
        for (Setting setting : settings) {
            names.add(setting.getName());
        }
        return names;
    }

    static boolean isNoModuleInstanceId(String instanceId) {
        return instanceId == null || instanceId.isEmpty() || NO_MODULE_INSTANCE_ID.equals(instanceId);
    }
}
