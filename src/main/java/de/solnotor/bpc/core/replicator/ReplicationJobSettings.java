/*
 * Gives typed access to a replication instance's "settings" map, each getter with its own fallback
 * when the key is absent. The map is taken once at construction; values are looked up and
 * converted on every call, not cached.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.util.MapUtil;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Map;

/**
 * The setting "settings" of a replication instance: how and from when its job replicates.
 */
public class ReplicationJobSettings {

    /**
     * Taken with Map.of() as fallback, which every getter then reads from.
     */
    private final Map<String, Object> settings;

    public ReplicationJobSettings(ModuleConfiguration jobConfig) {
        this.settings = jobConfig.getSettingValue("settings").asMap(Map.of());
    }

    /** replicationStartDate as "yyyy-MM-dd" or "yyyy-MM-ddTHH:mm:ss" in the server's time zone. */
    public Date getReplicationStartDateAsDate() {
        String value = MapUtil.getValueAsString(settings, "replicationStartDate", "1970-01-01");
        // A value with "T" is read as date-time to the second given, a plain date as midnight; the
        // default is midnight of that day in the server's zone, so it equals the epoch only on a
        // UTC server.
        LocalDateTime start = value.contains("T") ? LocalDateTime.parse(value) : LocalDate.parse(value).atStartOfDay();
        return Date.from(start.atZone(ZoneId.systemDefault()).toInstant());
    }

    public String getVamOrganizationId() {
        return MapUtil.getValueAsString(settings, "vamOrganizationId", null);
    }

    public int getBlockSize() {
        return MapUtil.getValueAsInt(settings, "blockSize", 1000);
    }

    public int getBlockDayRange() {
        return MapUtil.getValueAsInt(settings, "blockDayRange", 30);
    }

    public boolean isSyncFiles() {
        // Only an actual Boolean true enables this flag; a string "true" or a missing key leaves
        // it off.
        return Boolean.TRUE.equals(settings.get("syncFiles"));
    }

    public boolean isUnzipSyncedFiles() {
        return Boolean.TRUE.equals(settings.get("unzipSyncedFiles"));
    }

    public boolean isRestartReplicationWhereLeftOff() {
        // Defaults to true: only an actual Boolean false turns it off, the reverse of the other
        // flags.
        return !Boolean.FALSE.equals(settings.get("restartReplicationWhereLeftOff"));
    }

    public boolean isLoggingEnabled() {
        return Boolean.TRUE.equals(settings.get("loggingEnabled"));
    }

    public int getAdjustUpperDateLimitInSeconds() {
        // 0 when unset, so no adjustment is applied by default.
        return MapUtil.getValueAsInt(settings, "adjustUpperDateLimitInSeconds", 0);
    }

    /** The pause between two runs. */
    public int getIntervalInSeconds() {
        return MapUtil.getValueAsInt(settings, "intervalInSeconds", 60);
    }

    @Override
    public String toString() {
        return settings.toString();
    }
}
