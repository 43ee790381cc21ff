/*
 * Holds the job's "consistencyCheck" settings as a map, with an empty map as the fallback passed
 * to asMap, and exposes them only through toString.
 */
package de.solnotor.bpc.core.replicator.consistency;

import de.solnotor.bpc.api.ModuleConfiguration;

import java.util.Map;

/**
 * The consistency check settings of a replication instance (setting "consistencyCheck").
 */
public class ConsistencyCheck {

    private final Map<String, Object> settings;

    public ConsistencyCheck(ModuleConfiguration jobConfig) {
        this.settings = jobConfig.getSettingValue("consistencyCheck").asMap(Map.of());
    }

    @Override
    public String toString() {
        return "ConsistencyCheck" + settings;
    }
}
