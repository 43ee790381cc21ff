package de.solnotor.bpc.core.replicator.shadowcopy;

import de.solnotor.bpc.api.ModuleConfiguration;

import java.util.Map;

/**
 * The shadow copy of a replication instance (setting "shadowCopy"); the job is suspended while
 * one runs.
 */
public class ShadowCopy {

    private final boolean enabled;

    public ShadowCopy(ModuleConfiguration jobConfig) {
        this.enabled = Boolean.TRUE.equals(jobConfig.getSettingValue("shadowCopy").asMap(Map.of()).get("enabled"));
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** No shadow copy task is started by this back end, so none is ever running. */
    public boolean isRunning() {
        return false;
    }

    @Override
    public String toString() {
        return "ShadowCopy{enabled=" + enabled + '}';
    }
}
