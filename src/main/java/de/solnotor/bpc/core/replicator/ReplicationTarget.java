/*
 * Gives typed access to a replication instance's "target" map: the index, its creation settings,
 * its mappings and the dynamic_templates inside those mappings. It also holds the converter from
 * column names to field names, which the mapping updater and the XML processor use for the same
 * index.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.ModuleConfiguration;

import java.util.List;
import java.util.Map;

/**
 * The setting "target" of a replication instance: the index alias and, optionally, the settings
 * and mappings its index is created with.
 */
public class ReplicationTarget {

    private final Map<String, Object> target;
    /**
     * One converter per target, handed to every caller that asks for it.
     */
    private final DbColumnNamesToOpenSearchFieldNamesConverter dbColumnNamesToOpenSearchFieldNamesConverter = new DbColumnNamesToOpenSearchFieldNamesConverter();

    public ReplicationTarget(ModuleConfiguration jobConfig) {
        this.target = jobConfig.getSettingValue("target").asMap(Map.of());
    }

    public String getIndex() {
        // A cast, so a non-string "index" value throws ClassCastException and a missing one gives
        // null.
        return (String) target.get("index");
    }

    public boolean hasIndexCreationSettings() {
        // A missing and an empty value both count as absent, as in the other has methods.
        return getIndexCreationSettings() != null && !getIndexCreationSettings().isEmpty();
    }

    public Map<String, Object> getIndexCreationSettings() {
        // Unchecked cast: a non-map value throws ClassCastException, while the entry types are
        // only checked where they are used.
        return (Map<String, Object>) target.get("indexCreationSettings");
    }

    public boolean hasIndexMappings() {
        return getIndexMappings() != null && !getIndexMappings().isEmpty();
    }

    public Map<String, Object> getIndexMappings() {
        return (Map<String, Object>) target.get("indexMappings");
    }

    public boolean hasDynamicTemplates() {
        return getDynamicTemplates() != null && !getDynamicTemplates().isEmpty();
    }

    /** The dynamic_templates of the index mappings. */
    public List getDynamicTemplates() {
        // Null when the mappings are absent or empty or lack dynamic_templates; a non-list value
        // there throws ClassCastException.
        return hasIndexMappings() ? (List) getIndexMappings().get("dynamic_templates") : null;
    }

    public DbColumnNamesToOpenSearchFieldNamesConverter getDbColumnNamesToOpenSearchFieldNamesConverter() {
        return dbColumnNamesToOpenSearchFieldNamesConverter;
    }

    @Override
    public String toString() {
        return target.toString();
    }
}
