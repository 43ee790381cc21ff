/*
 * Reconciles one database table with its OpenSearch index as a Quartz job, working through a date
 * window in blocks of a set number of days. execute reads the job and callback from the job data
 * map and skips the run if it is already running or disabled. It then derives the start, end and
 * delete-older-than timestamps and removes index documents older than the cutoff. For each block
 * it compares maps of record ID to last-update time from both sides: missing and changed rows are
 * re-read and indexed, and IDs found only in the index are deleted, all through one BulkProcessor
 * whose responses feed the percolators processor. interrupt sets a volatile flag that the loop
 * checks before each block, and the finally block releases the handlers and records run statistics
 * on the shared TailSync object.
 */
package de.solnotor.bpc.core.replicator.tailsync;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.Percolator;
import de.solnotor.bpc.api.PercolatorsManager;
import de.solnotor.bpc.api.PercolatorsProcessor;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.percolators.PercolatorsProcessorImpl;
import de.solnotor.bpc.core.replicator.DbResultSetToJsonConverter;
import de.solnotor.bpc.core.replicator.ReplicationJob;
import de.solnotor.bpc.core.replicator.ReplicationJobCallback;
import de.solnotor.bpc.util.DateUtil;
import de.solnotor.bpc.util.StringUtil;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.opensearch.OpenSearchException;
import org.opensearch.action.bulk.BulkProcessor;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.core.common.unit.ByteSizeUnit;
import org.opensearch.core.common.unit.ByteSizeValue;
import org.opensearch.core.xcontent.XContentBuilder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.quartz.InterruptableJob;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

/**
 * Quartz creates the job and calls execute with the job data map; interrupt may arrive from
 * another thread while execute runs.
 */
public class TailSyncTask implements InterruptableJob {

    private static final Logger LOG = Logger.getLogger(TailSyncTask.class.getName());

    // Set by setter
    private ReplicationJob replicationJob;
    /**
     * May be null; execute calls onFinished only when it is set, and only after a successful run.
     */
    private ReplicationJobCallback callback;

    // Set by method setReplicationJob
    private String replicationJobId;
    private String dbSourceTable;
    private String dbSourceTimeZoneId;
    private String[] dbIdColumnNames;
    private String dbLastUpdateColumnName;
    private String dbLastUpdateColumnTimeZoneId;
    private String index;
    private boolean syncFiles;
    private boolean unzipSyncedFiles;
    /**
     * Passed only to the range prepared statements of the database handler; the width of each
     * block in the loop is set by blockDayRange.
     */
    private int blockSize;
    /**
     * Width of each loop block in days: each block's upper bound is the lower bound plus this many
     * days, capped at the end timestamp.
     */
    private int blockDayRange;
    /**
     * Null or empty means the block walk starts at the start timestamp evaluated from the table.
     */
    private String relativeStartDate;
    /**
     * Unlike the start and delete dates, this one is passed to DateUtil without an empty check.
     */
    private String relativeEndDate;
    /**
     * Null or empty makes the evaluated start timestamp the deletion cutoff.
     */
    private String relativeDeleteOlderThanDate;

    // Runtime variables
    private volatile boolean cancelled = false;

    /**
     * Copies all settings out of the job once per execute, so the fields hold the values present
     * at the start of this run. The call sits before the try block in execute, so a missing job in
     * the data map fails with a NullPointerException that escapes execute and is not counted as a
     * tail sync error.
     */
    private void setReplicationJob(ReplicationJob replicationJob) {
        this.replicationJob = replicationJob;

        this.replicationJobId = replicationJob.getId();
        this.syncFiles = replicationJob.getSettings().isSyncFiles();
        this.unzipSyncedFiles = replicationJob.getSettings().isUnzipSyncedFiles();
        this.dbSourceTable = replicationJob.getSource().getTable();
        this.dbSourceTimeZoneId = replicationJob.getSource().getTimeZoneId();
        this.dbIdColumnNames = replicationJob.getSource().getIdColumns();
        this.dbLastUpdateColumnName = replicationJob.getSource().getLastUpdateTimestampColumn();
        this.dbLastUpdateColumnTimeZoneId = replicationJob.getSource().getLastUpdateTimestampColumnTimeZoneId();
        this.index = replicationJob.getTarget().getIndex();
        this.blockSize = replicationJob.getTailSync().getBlockSize();
        this.blockDayRange = replicationJob.getTailSync().getBlockDayRange();
        this.relativeStartDate = replicationJob.getTailSync().getRelativeStartDate();
        this.relativeEndDate = replicationJob.getTailSync().getRelativeEndDate();
        this.relativeDeleteOlderThanDate = replicationJob.getTailSync().getRelativeDeleteOlderThanDate();
    }

    private void setCallback(ReplicationJobCallback callback) {
        this.callback = callback;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    /**
     * Only raises the cancel flag; database queries and bulk requests already in flight are not
     * stopped.
     */
    @Override
    public void interrupt() throws UnableToInterruptJobException {
        LOG.info(this.replicationJobId + ": interrupt");
        this.cancelled = true;
    }

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        JobDataMap jobDataMap = context.getJobDetail().getJobDataMap();
        // Reads the job from the "replicationJob" key and the callback from the "callback" key of
        // the job detail's data map.
        this.setReplicationJob((ReplicationJob) jobDataMap.get("replicationJob"));
        this.setCallback((ReplicationJobCallback) jobDataMap.get("callback"));
        LOG.info(this.replicationJobId + ": execute context=" + context);
        // The OSGi bundle context of this class is needed to open the service trackers below.
        BundleContext bundleContext = FrameworkUtil.getBundle(TailSyncTask.class).getBundleContext();

        TailSync tailSync = replicationJob.getTailSync();
        // These three early returns come before the try, so the finally block does not run: no
        // counters, run dates or running flag are touched.
        if (tailSync.isRunning()) {
            LOG.warning(this.replicationJobId + ": Skipping the tail sync task execution. There is already a running task.");
            return;
        }
        if (!replicationJob.isEnabled()) {
            LOG.warning(this.replicationJobId + ": Skipping the tail sync task execution. The related replication job is disabled.");
            return;
        }
        if (!tailSync.isEnabled()) {
            LOG.warning(this.replicationJobId + ": Skipping the tail sync task execution. It is disabled.");
            return;
        }
        // Marked running before the try, so every path past this point reaches the finally block
        // that clears the flag again.
        tailSync.setRunning(true);
        tailSync.setLastRunStart(new Date());
        tailSync.setLastRunEnd(null);
        tailSync.increaseRunCount();
        // The counters live outside the try so the finally block can record partial totals from a
        // run that failed midway.
        long tailSyncStartTimestamp = System.currentTimeMillis();
        long amountMissingDatabaseRecords = 0;
        long amountUpdatedDatabaseRecords = 0;
        long amountDeletedDatabaseRecords = 0;

        // Left null until created, so the finally block can tell which resources exist and need
        // releasing.
        TailSyncOpenSearchHandler osHandler = null;
        TailSyncDatabaseHandler dbHandler = null;
        BulkProcessor bulkProcessor = null;

        BpcServicesTracker<DatabaseManager> databaseManagerTracker = new BpcServicesTracker<DatabaseManager>(bundleContext, DatabaseManager.class);
        BpcServicesTracker<PercolatorsManager> percolatorsManagerTracker = new BpcServicesTracker<PercolatorsManager>(bundleContext, PercolatorsManager.class);
        BpcServicesTracker<OpenSearchService> openSearchServiceTracker = new BpcServicesTracker<OpenSearchService>(bundleContext, OpenSearchService.class);
        // try-with-resources closes the three trackers. They close in reverse order when the body
        // ends, before the catch and finally blocks run.
        try (databaseManagerTracker; percolatorsManagerTracker; openSearchServiceTracker) {
            DatabaseManager databaseManager = databaseManagerTracker.getService();
            PercolatorsManager percolatorsManager = percolatorsManagerTracker.getService();
            OpenSearchService oss = openSearchServiceTracker.getService();

            // This return still runs the finally block, so the run is recorded with zero counts
            // and no error count increase.
            if (!oss.existsIndex(index)) {
                LOG.info(this.replicationJobId + ": Nothing to do, the target index " + index + " does not exist. Regular replication must run first.");
                return;
            }
            osHandler = new TailSyncOpenSearchHandler(oss, this.index, this.replicationJobId);
            DbResultSetToJsonConverter dbResultSetToJsonConverter = replicationJob.createDbResultSetToJsonConverter(oss);
            dbHandler = new TailSyncDatabaseHandler(databaseManager, this.replicationJob.getSource().getDataSourceName(), this.replicationJobId);
            // The prepared statements are built once here and reused by every block and every
            // by-ID lookup; dbHandler.destroy in the finally block releases them.
            dbHandler.initVamWorkaround(replicationJob.getSettings().getVamOrganizationId());
            dbHandler.initSelectByIdPreparedStatement(this.dbSourceTable, this.dbIdColumnNames);
            dbHandler.initSelectByRangePreparedStatements(this.dbSourceTable, this.blockSize, this.dbIdColumnNames, this.dbLastUpdateColumnName);

            // Init percolators processor and needed stuff
            Set<Percolator> percolatorsFromIndex = percolatorsManager.getAllValidPercolatorsFromIndex(oss, index);
            PercolatorsProcessor percolatorsProcessor = new PercolatorsProcessorImpl(oss, index, percolatorsFromIndex);
            // The percolators processor is told to process at most 10000 database IDs.
            percolatorsProcessor.setMaxNumberOfProcessableDatabaseIDs(10000L);

            // StartTimestamp, RelativeStartTimestamp, EndTimestamp and DeleteOlderThanTimestamp
            Timestamp startTimestamp = dbHandler.evaluateStartTimestamp(this.dbSourceTable, this.dbLastUpdateColumnName, this.replicationJob);
            // An unset relative start stays null, and the walk then begins at startTimestamp.
            Timestamp relativeStartTimestamp = StringUtil.isNullOrEmpty(this.relativeStartDate) ? null : new Timestamp(DateUtil.getDateForRelativeValue(this.relativeStartDate).getTime());
            Timestamp endTimestamp = new Timestamp(DateUtil.getDateForRelativeValue(this.relativeEndDate).getTime());
            // Worked example: with startTimestamp at day 0, relative start at day 10 and end at
            // day 5, the relative start is after the end and is dropped, so the walk starts at day
            // 0.
            if (relativeStartTimestamp != null && relativeStartTimestamp.after(endTimestamp)) {
                LOG.warning(this.replicationJobId + ": The relative start date (" + this.relativeStartDate + " = " + relativeStartTimestamp + ") gets ignored, because it is after the relative end date (" + this.relativeEndDate + " = " + endTimestamp + ") and that makes no sense.");
                relativeStartTimestamp = null;
            }
            // Worked example: with startTimestamp at day 3 and relative start at day 1, the
            // relative start lies before the table's evaluated start and is dropped as well.
            if (relativeStartTimestamp != null && relativeStartTimestamp.before(startTimestamp)) {
                LOG.warning(this.replicationJobId + ": The relative start date (" + this.relativeStartDate + " = " + relativeStartTimestamp + ") gets ignored, because it is before the evaluated start time (" + startTimestamp + ")");
                relativeStartTimestamp = null;
            }
            // The end is only ever moved later, never earlier: the result is the latest of the
            // relative end, the replication's last update timestamp and its last update timestamp
            // on restart. For example, with a relative end at day 5 and a replication last update
            // at day 6, the end becomes day 6.
            Timestamp endTimestampFromReplication = this.replicationJob.getLastUpdateTimestamp();
            if (endTimestampFromReplication != null && endTimestampFromReplication.after(endTimestamp)) {
                endTimestamp = new Timestamp(endTimestampFromReplication.getTime());
            }
            Timestamp endTimestampFromReplicationRestart = this.replicationJob.getLastUpdateTimestampOnRestart();
            if (endTimestampFromReplicationRestart != null && endTimestampFromReplicationRestart.after(endTimestamp)) {
                endTimestamp = new Timestamp(endTimestampFromReplicationRestart.getTime());
            }
            if (endTimestamp != null) {
                // The loop caps each block's upper bound with a nanos-keeping copy of this value,
                // so the final block's upper bound equals endTimestamp exactly and the loop's end
                // test can stop.
                endTimestamp = DateUtil.cloneTimestampAndMaximizeNanos(endTimestamp);
            }
            Timestamp deleteOlderThanTimestamp;
            if (StringUtil.isNullOrEmpty(this.relativeDeleteOlderThanDate)) {
                LOG.info(this.replicationJobId + ": The relative delete older than date is not given, using the 'startTimestamp' to delete older documents.");
                // A fresh copy is made, so later changes to one timestamp cannot affect the other.
                deleteOlderThanTimestamp = new Timestamp(startTimestamp.getTime());
            } else {
                deleteOlderThanTimestamp = new Timestamp(DateUtil.getDateForRelativeValue(this.relativeDeleteOlderThanDate).getTime());
                LOG.info(this.replicationJobId + ": Using the given relative delete older than date (" + this.relativeDeleteOlderThanDate + " = " + deleteOlderThanTimestamp + ") to delete older documents.");
            }
            // These checks only log; the chosen start and cutoff stay as they are.
            if (relativeStartTimestamp != null) {
                if (relativeStartTimestamp.before(deleteOlderThanTimestamp)) {
                    LOG.warning(this.replicationJobId + ": The relative sync start date (" + this.relativeStartDate + " = " + relativeStartTimestamp + ") is before the delete documents older than date (" + deleteOlderThanTimestamp + "). This leads to less than optimal processing.");
                }
            } else {
                if (startTimestamp.before(deleteOlderThanTimestamp)) {
                    LOG.warning(this.replicationJobId + ": The sync start date (" + startTimestamp + ") is before the delete documents older than date (" + deleteOlderThanTimestamp + "). This leads to less than optimal processing.");
                }
            }
            LOG.info(this.replicationJobId + ": startTimestamp=" + startTimestamp + ", relativeStartTimestamp=" + relativeStartTimestamp + " (" + this.relativeStartDate + "), endTimestamp=" + endTimestamp + ", deleteOlderThanTimestamp=" + deleteOlderThanTimestamp);

            // Delete old records from OpenSearch
            osHandler.deleteDocumentsOlderThan(this.dbLastUpdateColumnName, deleteOlderThanTimestamp);

            // The listener runs on the bulk processor's callback thread. On success it passes the
            // response to the percolators processor so the affected database IDs are kept.
            // Exceptions there are logged and swallowed, so one bad response does not break later
            // bulks. A failed bulk is only logged: it does not raise the error count and does not
            // stop the run.
            BulkProcessor.Listener listener = new BulkProcessor.Listener() {
                @Override
                public void beforeBulk(long executionId, BulkRequest request) {
                }

                @Override
                public void afterBulk(long executionId, BulkRequest request, BulkResponse response) {
                    try {
                        percolatorsProcessor.keepDatabaseIDsFromBulkResponse(response);
                    } catch (Throwable ex) {
                        LOG.log(Level.SEVERE, replicationJobId + ": Failed to keep the database IDs", ex);
                    }
                }

                @Override
                public void afterBulk(long executionId, BulkRequest request, Throwable failure) {
                    LOG.log(Level.SEVERE, replicationJobId + ": After bulk failed.", failure);
                }
            };

            // Bulk requests go to the asynchronous bulk API of the OpenSearch client. A flush
            // happens at 10000 actions, at 10 MB or every 5 seconds, whichever comes first. One
            // concurrent request lets one bulk be in flight while the next one fills.
            BulkProcessor.Builder bulkBuilder = BulkProcessor.builder((request, bulkListener) ->
                            oss.getClient().bulkAsync(request, RequestOptions.DEFAULT, bulkListener),
                    listener);
            bulkBuilder.setBulkActions(10000);
            bulkBuilder.setBulkSize(new ByteSizeValue(10, ByteSizeUnit.MB));
            bulkBuilder.setFlushInterval(TimeValue.timeValueSeconds(5));
            bulkBuilder.setConcurrentRequests(1);

            bulkProcessor = bulkBuilder.build();

            // A copy is taken so that moving lowerDateLimit through the loop never changes the
            // start timestamps themselves.
            Timestamp lowerDateLimit = relativeStartTimestamp != null ? new Timestamp(relativeStartTimestamp.getTime()) : new Timestamp(startTimestamp.getTime());
            while (true) {
                if (this.isCancelled()) {
                    LOG.info(this.replicationJobId + ": Tail sync stopped by context");
                    break;
                }

                long tailSyncBlockStartTimestamp = System.currentTimeMillis();

                // Worked example: with blockDayRange 7 and lowerDateLimit at day 0, the upper
                // bound is day 7 with its nanos maximized, or endTimestamp if that comes earlier.
                Timestamp upperDateLimit = DateUtil.addDaysToTimestamp(this.blockDayRange, lowerDateLimit);
                upperDateLimit = DateUtil.cloneTimestampAndMaximizeNanos(upperDateLimit);
                if (upperDateLimit.after(endTimestamp)) {
                    upperDateLimit = DateUtil.cloneTimestampWithNanos(endTimestamp);
                }
                LOG.info(this.replicationJobId + ": Processing date range: " + lowerDateLimit + " <-> " + upperDateLimit);

                /*
                 * Get RecordDatas for database and OpenSearch
                 */
                GetDataResult dbResult = dbHandler.getRecordData(this.dbIdColumnNames, this.dbLastUpdateColumnName, lowerDateLimit, upperDateLimit);
                if (dbResult.getThrowable() != null) {
                    throw dbResult.getThrowable();
                }
                GetDataResult osResult = osHandler.getRecordData(this.dbIdColumnNames, this.dbLastUpdateColumnName, lowerDateLimit, upperDateLimit);
                if (osResult.getThrowable() != null) {
                    throw osResult.getThrowable();
                }
                // Both maps are keyed by the record ID string, so the three evaluations below are
                // set comparisons on those keys.
                HashMap<String, RecordData> dbRecordDatas = dbResult.getData();
                HashMap<String, RecordData> osRecordDatas = osResult.getData();

                /*
                 * Evaluate missing, updated and deleted database records
                 */
                ArrayList<RecordData> missingDatabaseRecords = this.evaluateMissingDatabaseRecords(dbRecordDatas, osRecordDatas);
                ArrayList<RecordData> updatedDatabaseRecords = this.evaluateUpdatedDatabaseRecords(dbRecordDatas, osRecordDatas);
                ArrayList<RecordData> deletedDatabaseRecords = this.evaluateDeletedDatabaseRecords(dbRecordDatas, osRecordDatas);
                amountMissingDatabaseRecords += missingDatabaseRecords.size();
                amountUpdatedDatabaseRecords += updatedDatabaseRecords.size();
                amountDeletedDatabaseRecords += deletedDatabaseRecords.size();

                /*
                 *  Add missing database records. (tailSync)
                 */
                if (!missingDatabaseRecords.isEmpty()) {
                    // Missing and updated records take the same path: each is re-read by ID and
                    // indexed under its record ID, which overwrites any existing document.
                    this.addDatabaseRecordsToOpenSearch(missingDatabaseRecords, dbHandler, dbResultSetToJsonConverter, this.dbIdColumnNames, oss, bulkProcessor);
                }

                /*
                 * Update existing database records on OpenSearch. (tailSync)
                 */
                if (!updatedDatabaseRecords.isEmpty()) {
                    this.addDatabaseRecordsToOpenSearch(updatedDatabaseRecords, dbHandler, dbResultSetToJsonConverter, this.dbIdColumnNames, oss, bulkProcessor);
                }

                /*
                 * Remove not longer existing records from OpenSearch. (cleanupSync)
                 */
                if (!deletedDatabaseRecords.isEmpty()) {
                    this.deleteNoLongerExistingOpenSearchRecords(deletedDatabaseRecords, bulkProcessor);
                }

                /*
                 * Report the processing status and evaluation date range
                 * --------------------------------------------------------
                 */
                LOG.info(this.replicationJobId + ": Tail sync date range (" + lowerDateLimit + " <-> " + upperDateLimit + ") block done [new:" + missingDatabaseRecords.size() + ",updated:" + updatedDatabaseRecords.size() + ",deleted:" + deletedDatabaseRecords.size() + "] in " + ((System.currentTimeMillis() - tailSyncBlockStartTimestamp) / 1000F) + " seconds");

                /*
                 *  Evaluate: Continue or stop
                 * --------------------------------------------------------
                 */
                if (upperDateLimit.equals(endTimestamp)) {
                    LOG.info(this.replicationJobId + ": We reached the end");
                    break;
                }
                // new Timestamp(getTime()) keeps only millisecond precision, so an upper bound
                // with nanos 999,999,999 becomes a lower bound with nanos 999,000,000, just below
                // the previous upper bound.
                lowerDateLimit = new Timestamp(upperDateLimit.getTime());
            }

            // Flushes the pending requests and waits for every in-flight bulk to finish.
            // Percolators must run only after that, because they depend on the IDs gathered in
            // afterBulk. A timeout throws, so the run is counted as an error and the callback is
            // skipped.
            if (!bulkProcessor.awaitClose(5, TimeUnit.MINUTES)) {
                throw new Exception("The bulk requests did not finish within 5 minutes.");
            }

            // process percolators
            percolatorsProcessor.process();

            LOG.info(this.replicationJobId + ": Tail sync done [new:" + amountMissingDatabaseRecords + ",updated:" + amountUpdatedDatabaseRecords + ",deleted:" + amountDeletedDatabaseRecords + "] in " + ((System.currentTimeMillis() - tailSyncStartTimestamp) / 1000F) + " seconds");

            // Reached only on success; early returns, cancellation-free failures and timeouts all
            // skip the callback.
            if (this.callback != null) {
                this.callback.onFinished("tailsync", this.replicationJob, percolatorsProcessor);
            }
        } catch (IOException | OpenSearchException | OpenSearchRelatedException ex) {
            tailSync.increaseErrorCount();
            LOG.log(Level.SEVERE, this.replicationJobId + ": OpenSearch related error: " + ex.getLocalizedMessage(), ex);
        } catch (Exception ex) {
            tailSync.increaseErrorCount();
            LOG.log(Level.SEVERE, this.replicationJobId + ": " + ex.getLocalizedMessage(), ex);
        } catch (Throwable ex) {
            tailSync.increaseErrorCount();
            LOG.log(Level.SEVERE, this.replicationJobId + ": Unexpected Throwable!", ex);
        } finally {
            // shutdown/close remaining stuff
            if (bulkProcessor != null) {
                // On the success path the processor was already closed by awaitClose; this closes
                // it on the failure paths.
                bulkProcessor.close();
            }
            if (osHandler != null) {
                osHandler.destroy();
            }
            if (dbHandler != null) {
                dbHandler.destroy();
            }

            // Update replication job's tail sync settings
            tailSync.setRunning(false);
            tailSync.setLastRunEnd(new Date());
            tailSync.addTailSyncLastRunRecords(amountMissingDatabaseRecords, amountUpdatedDatabaseRecords, amountDeletedDatabaseRecords);
        }
    }

    /*
     * ------------------------------------------------------------------------------------------------------------------------
     * MISSING, UPDATED AND DELETED DATABASE RECORDS
     * ------------------------------------------------------------------------------------------------------------------------
     */
    private ArrayList<RecordData> evaluateMissingDatabaseRecords(HashMap<String, RecordData> dbRecordDatas, HashMap<String, RecordData> osRecordDatas) {
        ArrayList<RecordData> result = new ArrayList<>();
        for (Map.Entry<String, RecordData> entry : dbRecordDatas.entrySet()) {
            if (!osRecordDatas.containsKey(entry.getKey())) {
                result.add(entry.getValue());
            }
        }
        return result;
    }

    /**
     * Only IDs present on both sides are checked. A record counts as updated when the two
     * last-update times differ at millisecond precision, in either direction, so an index copy
     * that is newer than the row is also re-indexed.
     */
    private ArrayList<RecordData> evaluateUpdatedDatabaseRecords(HashMap<String, RecordData> dbRecordDatas, HashMap<String, RecordData> osRecordDatas) {
        ArrayList<RecordData> result = new ArrayList<>();
        for (Map.Entry<String, RecordData> entry : dbRecordDatas.entrySet()) {
            RecordData osRecordData = osRecordDatas.get(entry.getKey());
            if (osRecordData != null) {
                RecordData dbRecordData = entry.getValue();
                if (dbRecordData.getLastUpdateDate().getTime() != osRecordData.getLastUpdateDate().getTime()) {
                    result.add(dbRecordData);
                }
            }
        }
        return result;
    }

    /**
     * IDs found in the index window but not in the database window; this compares only the current
     * date range, so a row whose last-update time moved into another range also shows up here.
     */
    private ArrayList<RecordData> evaluateDeletedDatabaseRecords(HashMap<String, RecordData> dbRecordDatas, HashMap<String, RecordData> osRecordDatas) {
        ArrayList<RecordData> result = new ArrayList<>();
        for (Map.Entry<String, RecordData> entry : osRecordDatas.entrySet()) {
            if (!dbRecordDatas.containsKey(entry.getKey())) {
                result.add(entry.getValue());
            }
        }
        return result;
    }

    /*
     * ------------------------------------------------------------------------------------------------------------------------
     * DATABASE METHODS
     * ------------------------------------------------------------------------------------------------------------------------
     */
    private void addDatabaseRecordsToOpenSearch(ArrayList<RecordData> databaseRecords, TailSyncDatabaseHandler dbHandler, DbResultSetToJsonConverter dbResultSetToJsonConverter, String[] idColumnNames, OpenSearchService oss, BulkProcessor bulkProcessor) throws SQLException, IOException, OpenSearchRelatedException, ServiceNotFoundException {
        LOG.info(this.replicationJobId + ": addDatabaseRecordsToOpenSearch databaseRecords=..., dbHandler=..., dbResultSetToJsonConverter=..., idColumnNames=..., oss=..., bulkProcessor=...");
        Calendar generalDateFieldColumnCalendar = DateUtil.getCalendar(this.dbSourceTimeZoneId);
        Calendar lastUpdateTimestampColumnCalendar = DateUtil.getCalendar(this.dbLastUpdateColumnTimeZoneId);
        for (RecordData recordData : databaseRecords) {
            try (ResultSet rs = dbHandler.getDatabaseRecordByID(idColumnNames, recordData)) {
                if (rs.next()) {
                    XContentBuilder source = dbResultSetToJsonConverter.resultToJsonObject(rs, this.syncFiles, this.unzipSyncedFiles, generalDateFieldColumnCalendar, this.dbLastUpdateColumnName, lastUpdateTimestampColumnCalendar);
                    IndexRequest indexRequest = new IndexRequest().index(this.index).id(recordData.getRecordId()).source(source);
                    if (this.syncFiles) {
                        indexRequest.setPipeline(oss.getAttachmentsPipelineName(this.index));
                    }
                    bulkProcessor.add(indexRequest);
                }
            }
        }
    }

    /*
     * ------------------------------------------------------------------------------------------------------------------------
     * OPENSEARCH METHODS
     * ------------------------------------------------------------------------------------------------------------------------
     */
    private void deleteNoLongerExistingOpenSearchRecords(ArrayList<RecordData> deletedDatabaseRecords, BulkProcessor bulkProcessor) {
        LOG.info(this.replicationJobId + ": deleteNoLongerExistingOpenSearchRecords deletedDatabaseRecords=..., bulkProcessor=...");
        for (RecordData deletedDatabaseRecord : deletedDatabaseRecords) {
            bulkProcessor.add(new DeleteRequest(this.index).id(deletedDatabaseRecord.getRecordId()));
        }
    }
}
