package de.solnotor.bpc.core.opensearch;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;

/**
 * Stores the changes of a ModuleConfigurationImpl and tells about them.
 */
public interface ModuleConfigurationPersistenceCallback {

    void settingUpdated(ModuleConfigurationImpl configuration, Setting setting, boolean silent) throws SettingException;

    void settingRemoved(ModuleConfigurationImpl configuration, Setting setting) throws SettingException;
}
