/*
 * Collects what is logged of one replication run. The job's id and name are fixed at construction,
 * the queried window comes from the two setters, and the run's times, record count and error are
 * copied from the job's stats by setValues. toMap turns all of it into an ordered map with each
 * date as an ISO-8601 UTC instant string, ready to be indexed as one document.
 */
package de.solnotor.bpc.core.replicator.logger;

import de.solnotor.bpc.core.replicator.ReplicationJob;
import de.solnotor.bpc.core.replicator.ReplicationJobStats;

import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What is logged of one replication run: the job, the queried window, the run's times, record
 * count and error.
 */
public class ReplicationJobLogData {

    private final String jobId;
    private final String jobName;
    private Timestamp queryFromDate;
    private Timestamp queryToDate;
    private Date runStartDate;
    private Date runEndDate;
    private int recordCount;
    private String error;

    public ReplicationJobLogData(ReplicationJob replicationJob) {
        this.jobId = replicationJob.getId();
        this.jobName = replicationJob.getName();
    }

    public void setQueryFromDate(Timestamp queryFromDate) {
        this.queryFromDate = queryFromDate;
    }

    public void setQueryToDate(Timestamp queryToDate) {
        this.queryToDate = queryToDate;
    }

    public void setValues(ReplicationJobStats stats) {
        this.runStartDate = stats.getLastRunStartDate();
        this.runEndDate = stats.getLastRunEndDate();
        this.recordCount = stats.getLastRunRecordCount();
        // The exception is kept as its String.valueOf text (class and message), not as the object;
        // without an exception the error stays null.
        this.error = stats.getLastOccurredException() == null ? null : String.valueOf(stats.getLastOccurredException());
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("jobId", jobId);
        map.put("jobName", jobName);
        // Keys keep insertion order, and a field never set maps to null instead of being left out,
        // e.g. an unset queryFromDate gives "queryFromDate": null.
        map.put("queryFromDate", queryFromDate == null ? null : queryFromDate.toInstant().toString());
        map.put("queryToDate", queryToDate == null ? null : queryToDate.toInstant().toString());
        map.put("runStartDate", runStartDate == null ? null : runStartDate.toInstant().toString());
        map.put("runEndDate", runEndDate == null ? null : runEndDate.toInstant().toString());
        map.put("recordCount", recordCount);
        map.put("error", error);
        return map;
    }
}
