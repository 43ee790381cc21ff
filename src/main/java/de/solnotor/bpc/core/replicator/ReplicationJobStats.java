package de.solnotor.bpc.core.replicator;

import java.util.Date;

/**
 * The run state of a replication job: whether it runs, its first run, counters and the last error.
 * reset() is called during a run, so it leaves running and the start of the run as they are.
 */
public class ReplicationJobStats {

    private boolean running;
    private boolean firstRun = true;
    private long jobCount;
    private Date lastRunStartDate;
    private Date lastRunEndDate;
    private int lastRunRecordCount;
    private Throwable lastOccurredException;

    public synchronized boolean isRunning() {
        return running;
    }

    public synchronized void start() {
        running = true;
        jobCount++;
        lastRunStartDate = new Date();
    }

    public synchronized void stop(int recordCount) {
        running = false;
        lastRunEndDate = new Date();
        lastRunRecordCount = recordCount;
    }

    public synchronized void reset() {
        firstRun = true;
    }

    public synchronized boolean isFirstRun() {
        return firstRun;
    }

    public synchronized void setFirstRun(boolean firstRun) {
        this.firstRun = firstRun;
    }

    public synchronized long getJobCount() {
        return jobCount;
    }

    public synchronized Date getLastRunStartDate() {
        return lastRunStartDate;
    }

    public synchronized Date getLastRunEndDate() {
        return lastRunEndDate;
    }

    public synchronized long runningTimeInMillis() {
        return lastRunStartDate == null ? 0 : System.currentTimeMillis() - lastRunStartDate.getTime();
    }

    public synchronized int getLastRunRecordCount() {
        return lastRunRecordCount;
    }

    public synchronized Throwable getLastOccurredException() {
        return lastOccurredException;
    }

    public synchronized void keepAsLastOccurredException(Throwable exception) {
        lastOccurredException = exception;
    }

    public synchronized void resetLastOccurredException() {
        lastOccurredException = null;
    }
}
