/*
 * Wraps a list of settings as a configuration keyed by setting name. It has no module id, instance
 * id or instance type.
 */
package de.solnotor.bpc.module.simple;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.core.opensearch.ModuleConfigurationImpl;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings as a request brings them, kept in memory only.
 */
public class SimpleModuleConfig extends ModuleConfigurationImpl {

    public SimpleModuleConfig(List<? extends Setting> settings) {
        // The cast on null selects the super constructor that takes a String.
        super((String) null, null, null, toMap(settings), null);
    }

    private static Map<String, Setting> toMap(List<? extends Setting> settings) {
        // Keeps list order. With a duplicate name, the later setting wins but keeps the first
        // one's position.
        Map<String, Setting> map = new LinkedHashMap<>();
        for (Setting setting : settings) {
            map.put(setting.getName(), setting);
        }
        return map;
    }
}
