/*
 * Turns a flat list of stored settings into a module tree for JSON output. getModules masks the
 * passwords, then groups each setting by module id and, unless its instance id is the no-instance
 * marker, by instance id as well, both in first-seen order. Module-level settings land in the
 * module's own list. getMetadata reports the source index name and the model version. Both methods
 * build new maps on each call, so the object can be serialized more than once.
 */
package de.solnotor.bpc.core.resource.response;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.opensearch.BpcIndexInfo;
import de.solnotor.bpc.api.response.GlobalConfig;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A configuration as stored settings make it, such as those of a backup: per module its settings
 * and those of its instances, password values masked.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SettingsBasedConfigImpl implements GlobalConfig {

    private final ModuleManager moduleManager;
    private final BpcIndexInfo fromIndex;
    private final int modelVersion;
    private final List<Setting> settings;

    public SettingsBasedConfigImpl(ModuleManager moduleManager, BpcIndexInfo fromIndex, int modelVersion, List<Setting> settings) {
        this.moduleManager = moduleManager;
        this.fromIndex = fromIndex;
        this.modelVersion = modelVersion;
        this.settings = settings;
    }

    public Map<String, Object> getMetadata() {
        Map<String, Object> metadata = new LinkedHashMap<>();
        // A null source index still puts the key indexName into the map, with a null value.
        metadata.put("indexName", fromIndex == null ? null : fromIndex.getIndexName());
        metadata.put("modelVersion", modelVersion);
        return metadata;
    }

    public List<Map<String, Object>> getModules() {
        Map<String, Map<String, Object>> modules = new LinkedHashMap<>();
        // Masking runs before grouping, so every value placed in the tree is the masked one.
        // Example: settings (m1, no instance, a), (m1, i1, b), (m2, no instance, c) give m1 with
        // settings [a] and instances [i1 with [b]], then m2 with settings [c] and instances [].
        for (Setting setting : new MaskPasswords().maskPasswords(settings)) {
            Map<String, Object> module = modules.computeIfAbsent(setting.getModuleId(), moduleId -> {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("moduleId", moduleId);
                // When getModule returns null for a module id, that module gets a null moduleName,
                // but its settings are still listed.
                de.solnotor.bpc.api.Module loaded = moduleManager.getModule(moduleId);
                entry.put("moduleName", loaded == null ? null : loaded.getModuleName());
                entry.put("settings", new ArrayList<Map<String, Object>>());
                // Instances are collected in a map keyed by instance id, so every setting of one
                // instance joins the same entry; the map becomes a list at the end.
                entry.put("instances", new LinkedHashMap<String, Map<String, Object>>());
                return entry;
            });
            Map<String, Object> holder = module;
            if (!ModuleConfiguration.isNoModuleInstanceId(setting.getInstanceId())) {
                @SuppressWarnings("unchecked")
                Map<String, Map<String, Object>> instances = (Map<String, Map<String, Object>>) module.get("instances");
                holder = instances.computeIfAbsent(setting.getInstanceId(), instanceId -> {
                    Map<String, Object> entry = new LinkedHashMap<>();
                    entry.put("instanceId", instanceId);
                    entry.put("settings", new ArrayList<Map<String, Object>>());
                    return entry;
                });
            }
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> holderSettings = (List<Map<String, Object>>) holder.get("settings");
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("name", setting.getName());
            entry.put("value", setting.getValue());
            holderSettings.add(entry);
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> module : modules.values()) {
            // Replaces the instance map by its values in insertion order, so the output shows
            // instances as an array rather than keyed by their ids.
            module.put("instances", new ArrayList<>(((Map<?, ?>) module.get("instances")).values()));
            result.add(module);
        }
        return result;
    }
}
