/*
 * Reads a job's "tailSync" settings on demand, each getter with its own default, and records the
 * state of its runs. The settings map is fixed at construction. The run fields change through
 * synchronized setters and counters, so isRunning and toString read a consistent state even when
 * another thread is updating it.
 */
package de.solnotor.bpc.core.replicator.tailsync;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.util.MapUtil;

import java.util.Date;
import java.util.Map;

/**
 * The tail sync of a replication instance (setting "tailSync": enabled, cronExpression, blockSize,
 * blockDayRange, relativeStartDate, relativeEndDate, relativeDeleteOlderThanDate) and the state of
 * its runs.
 */
public class TailSync {

    private final Map<String, Object> settings;
    private boolean running;
    private Date lastRunStart;
    private Date lastRunEnd;
    private long runCount;
    private long errorCount;
    private long lastRunMissingRecords;
    private long lastRunUpdatedRecords;
    private long lastRunDeletedRecords;

    public TailSync(ModuleConfiguration jobConfig) {
        // With the empty map as fallback, every getter returns its default and isEnabled returns
        // false.
        this.settings = jobConfig.getSettingValue("tailSync").asMap(Map.of());
    }

    public boolean isEnabled() {
        // Only a Boolean true enables the sync; the string "true" or any other value leaves it
        // disabled.
        return Boolean.TRUE.equals(settings.get("enabled"));
    }

    public String getCronExpression() {
        // Default cron expression with seconds first: daily at 03:00:00.
        return MapUtil.getValueAsString(settings, "cronExpression", "0 0 3 * * ?");
    }

    public int getBlockSize() {
        return MapUtil.getValueAsInt(settings, "blockSize", 1000);
    }

    public int getBlockDayRange() {
        return MapUtil.getValueAsInt(settings, "blockDayRange", 30);
    }

    public String getRelativeStartDate() {
        return MapUtil.getValueAsString(settings, "relativeStartDate", null);
    }

    public String getRelativeEndDate() {
        return MapUtil.getValueAsString(settings, "relativeEndDate", "now");
    }

    public String getRelativeDeleteOlderThanDate() {
        return MapUtil.getValueAsString(settings, "relativeDeleteOlderThanDate", null);
    }

    public synchronized boolean isRunning() {
        return running;
    }

    public synchronized void setRunning(boolean running) {
        this.running = running;
    }

    public synchronized void setLastRunStart(Date lastRunStart) {
        this.lastRunStart = lastRunStart;
    }

    public synchronized void setLastRunEnd(Date lastRunEnd) {
        this.lastRunEnd = lastRunEnd;
    }

    public synchronized void increaseRunCount() {
        runCount++;
    }

    public synchronized void increaseErrorCount() {
        errorCount++;
    }

    public synchronized void addTailSyncLastRunRecords(long missing, long updated, long deleted) {
        // Each call replaces the three counts, so they describe the most recent run only; runCount
        // and errorCount are the values that accumulate.
        lastRunMissingRecords = missing;
        lastRunUpdatedRecords = updated;
        lastRunDeletedRecords = deleted;
    }

    @Override
    public synchronized String toString() {
        return "TailSync{settings=" + settings + ", running=" + running + ", lastRunStart=" + lastRunStart + ", lastRunEnd=" + lastRunEnd
                + ", runCount=" + runCount + ", errorCount=" + errorCount + ", lastRun=[missing:" + lastRunMissingRecords
                + ",updated:" + lastRunUpdatedRecords + ",deleted:" + lastRunDeletedRecords + "]}";
    }
}
