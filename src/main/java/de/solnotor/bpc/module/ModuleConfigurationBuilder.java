package de.solnotor.bpc.module;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.core.opensearch.ModuleConfigurationImpl;
import de.solnotor.bpc.module.simple.SimpleRestrictedSettingImpl;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import org.osgi.framework.Bundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a configuration from settings; the configuration copies them and stamps them with the
 * module and instance id.
 */
public class ModuleConfigurationBuilder {

    private String moduleId;
    private String instanceId;
    private String instanceType;
    private final List<Setting> settings = new ArrayList<>();

    private ModuleConfigurationBuilder() {
    }

    public static ModuleConfigurationBuilder newInstance() {
        return new ModuleConfigurationBuilder();
    }

    public ModuleConfigurationBuilder withModuleId(String moduleId) {
        this.moduleId = moduleId;
        return this;
    }

    public ModuleConfigurationBuilder withInstanceId(String instanceId) {
        this.instanceId = instanceId;
        return this;
    }

    public ModuleConfigurationBuilder withInstanceType(String instanceType) {
        this.instanceType = instanceType;
        return this;
    }

    public ModuleConfigurationBuilder addSettings(Collection<? extends Setting> settings) {
        this.settings.addAll(settings);
        return this;
    }

    /**
     * Adds the settings of a JSON file in the bundle: an array of objects with "name" and "value",
     * in the order they are shown in; "readableByRoles" and "writeableByRoles" restrict a setting
     * to those roles, and other keys (such as "_schema", its JSON schema file) are its custom fields.
     */
    @SuppressWarnings("unchecked")
    public ModuleConfigurationBuilder addSortableGroupedSettingsFromFile(Bundle bundle, String path) {
        List<Object> entries = JsonDefaultsUtil.loadJsonFileAsList(bundle, path);
        if (entries == null) {
            throw new IllegalArgumentException("No settings file '" + path + "' in bundle " + bundle.getSymbolicName());
        }
        for (Object entry : entries) {
            Map<String, Object> setting = (Map<String, Object>) entry;
            SimpleSettingImpl simpleSetting;
            if (setting.containsKey("readableByRoles") || setting.containsKey("writeableByRoles")) {
                simpleSetting = new SimpleRestrictedSettingImpl((String) setting.get("name"), setting.get("value"),
                        (List<String>) setting.get("readableByRoles"), (List<String>) setting.get("writeableByRoles"));
            } else {
                simpleSetting = new SimpleSettingImpl((String) setting.get("name"), setting.get("value"));
            }
            Map<String, Object> customFields = new LinkedHashMap<>(setting);
            customFields.keySet().removeAll(List.of("name", "value", "readableByRoles", "writeableByRoles"));
            simpleSetting.setCustomFields(customFields);
            settings.add(simpleSetting);
        }
        return this;
    }

    /**
     * A configuration kept in memory only.
     */
    public ModuleConfiguration build() {
        Map<String, Setting> copies = new LinkedHashMap<>();
        for (Setting setting : settings) {
            copies.put(setting.getName(), setting);
        }
        return new ModuleConfigurationImpl(moduleId, instanceId, instanceType, copies, null);
    }
}
