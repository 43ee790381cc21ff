/*
 * Copies rows from a database table into an OpenSearch index, one time window per call of run.
 * Each run selects rows whose last-update column lies after a stored lower limit and up to an
 * upper limit, turns them into JSON and sends them in bulk requests of the configured block size,
 * moving the lower limit forward as blocks succeed. The reached limit is also written to the index
 * as a restart timestamp, which a later first run can resume from. Service trackers built in
 * initialize supply the database, percolator, OpenSearch and log services that run needs, and the
 * stats object marks a run as active and keeps its last exception.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.Percolator;
import de.solnotor.bpc.api.PercolatorsManager;
import de.solnotor.bpc.api.PercolatorsProcessor;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.BpcIndexCreateCallable;
import de.solnotor.bpc.api.opensearch.BpcIndexState;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.lookupjoins.LookupJoins;
import de.solnotor.bpc.core.percolators.PercolatorsProcessorImpl;
import de.solnotor.bpc.core.replicator.consistency.ConsistencyCheck;
import de.solnotor.bpc.core.replicator.logger.ReplicationJobLogData;
import de.solnotor.bpc.core.replicator.logger.ReplicationJobsLogService;
import de.solnotor.bpc.core.replicator.shadowcopy.ShadowCopy;
import de.solnotor.bpc.core.replicator.tailsync.TailSync;
import de.solnotor.bpc.core.resource.ConfigurationEndpoint;
import de.solnotor.bpc.util.DateUtil;
import de.solnotor.bpc.util.MapUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.opensearch.OpenSearchException;
import org.opensearch.action.bulk.BulkItemResponse;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.core.xcontent.XContentBuilder;
import org.osgi.framework.BundleContext;

/**
 * Equality and hash code use only the module instance id, so two jobs built from different
 * configurations with the same id compare equal.
 */
public class ReplicationJob implements Runnable {

  private static final Logger LOG = Logger.getLogger(ReplicationJob.class.getName());
  
  /**
   * Key of the setting that switches the job on or off; when the setting is absent the job is
   * enabled.
   */
  public static final String REPLICATION_ENABLED_FIELD = "replicationEnabled";
  public static final boolean DEFAULT_REPLICATION_ENABLED = true;
    
  private final String id;
  private final String name;
  private final boolean enabled;
  private final ReplicationJobStats stats;
  private final ReplicationJobSettings settings;
  private final ReplicationSource source;
  private final ReplicationTarget target;
  /**
   * Exclusive lower bound of the next query window; it starts at the configured replication start
   * date and is reset to it whenever the index is created or a forced reset is handled.
   */
  private Timestamp lastUpdateTimestamp;
  /**
   * Copy of the value last saved to or read from the index; null when none is known, so the next
   * run saves unconditionally.
   */
  private Timestamp lastUpdateTimestampOnRestart;
  /**
   * Volatile because resetLastUpdateTimestampOnRestart may set it from another thread while run is
   * reading rows, and the row loop checks it after every row.
   */
  private volatile boolean forcedLastUpdateTimestampOnRestartReset;
  /**
   * Last-update value of the newest row read; it is never cleared by a reset.
   */
  private Date lastDataRecordTimestamp;
  private ReplicationJobCallback callback;
  private final OpenSearchIndexMappingUpdater indexMappingUpdater;
  private final ShadowCopy shadowCopy;
  private final TailSync tailSync;
  private final ConsistencyCheck consistencyCheck;
  private final LookupJoins lookupJoins;
  
  
  /**
   * Null until initialize replaces them; run and persistLogData fetch their services from these
   * trackers on each call.
   */
  private BpcServicesTracker<DatabaseManager> databaseManagerTracker = null;  
  private BpcServicesTracker<PercolatorsManager> percolatorsManagerTracker = null;  
  private BpcServicesTracker<OpenSearchService> openSearchServiceTracker = null;
  private BpcServicesTracker<ReplicationJobsLogService> replicationJobsLogServiceTracker = null;

  
  /**
   * Builds settings, source, target and helpers from the same configuration and calls initialize
   * last, so the trackers exist before the first run.
   */
  public ReplicationJob(BundleContext bundleContext, String moduleInstanceId, ModuleConfiguration jobConfig) {
    this.id = moduleInstanceId;
    this.name = ConfigurationEndpoint.getModuleInstanceName(jobConfig);
    this.enabled = jobConfig.getSettingValue(REPLICATION_ENABLED_FIELD).asBoolean(DEFAULT_REPLICATION_ENABLED);
    this.stats = new ReplicationJobStats();
    this.settings = new ReplicationJobSettings(jobConfig);
    this.source = new ReplicationSource(jobConfig);
    this.target = new ReplicationTarget(jobConfig);
    this.callback = null;
    this.indexMappingUpdater = new OpenSearchIndexMappingUpdater(this.id, this.target);
    this.lastUpdateTimestamp = new Timestamp(this.settings.getReplicationStartDateAsDate().getTime());
    this.lastUpdateTimestampOnRestart = null;
    this.forcedLastUpdateTimestampOnRestartReset = false;
    this.shadowCopy = new ShadowCopy(jobConfig);
    this.tailSync = new TailSync(jobConfig);
    this.consistencyCheck = new ConsistencyCheck(jobConfig);
    this.lookupJoins = new LookupJoins(jobConfig.getSetting("join"));
    this.initialize(bundleContext);
  }
  
  
  /**
   * Passes this job to stopAll before creating the four trackers, so the method can be called
   * again with a new bundle context.
   */
  public void initialize(BundleContext bundleContext) {
    LOG.info("initialize bundleContext=" + bundleContext);
    BpcServicesTracker.stopAll(this);
    this.databaseManagerTracker = new BpcServicesTracker<>(bundleContext, DatabaseManager.class);
    this.percolatorsManagerTracker = new BpcServicesTracker<>(bundleContext, PercolatorsManager.class);
    this.openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
    this.replicationJobsLogServiceTracker = new BpcServicesTracker<>(bundleContext, ReplicationJobsLogService.class);
  }
  
  
  /**
   * Dropping the callback means a run that is still finishing no longer notifies it.
   */
  public void destroy() {
    LOG.info(this.id + ": destroy");
    BpcServicesTracker.stopAll(this);
    this.callback = null;
  }
  
  
  public String getId() {
    return id;
  }


  public String getName() {
    return name;
  }


  public boolean isEnabled() {
    return enabled;
  }


  public ReplicationJobStats getStats() {
    return stats;
  }


  public ReplicationJobSettings getSettings() {
    return settings;
  }


  public Timestamp getLastUpdateTimestamp() {
    return lastUpdateTimestamp;
  }


  public Timestamp getLastUpdateTimestampOnRestart() {
    return lastUpdateTimestampOnRestart;
  }


  /**
   * Deletes the stored restart timestamp at once only when no run is active; the flag is set
   * either way, so an active run stops after its current row and the next run deletes it again and
   * starts from the start date. If the service lookup throws, the flag is not set.
   */
  public void resetLastUpdateTimestampOnRestart() throws ServiceNotFoundException, OpenSearchRelatedException {
    LOG.info("resetLastUpdateTimestampOnRestart");
    if (!this.stats.isRunning()) {
      LastUpdateTimestampOnRestartHandler lastUpdateTimestampOnRestartHandler =
              new LastUpdateTimestampOnRestartHandler(
              this.id, 
              this.openSearchServiceTracker.getService(), 
              this.target.getIndex());
      lastUpdateTimestampOnRestartHandler.deleteFromIndex();
      this.lastUpdateTimestampOnRestart = null;
    }
    // this will reset this.lastUpdateTimestamp on the next run before the query
    // will be executed
    this.forcedLastUpdateTimestampOnRestartReset = true;
  }


  public ReplicationSource getSource() {
    return source;
  }


  public ReplicationTarget getTarget() {
    return target;
  }


  public Date getLastDataRecordTimestamp() {
    return lastDataRecordTimestamp;
  }


  public void setCallback(ReplicationJobCallback callback) {
    this.callback = callback;
  }


  public ShadowCopy getShadowCopy() {
    return shadowCopy;
  }


  public TailSync getTailSync() {
    return tailSync;
  }


  public ConsistencyCheck getConsistencyCheck() {
    return consistencyCheck;
  }
  
    
  public LookupJoins getLookupJoins() {
    return lookupJoins;
  }
  
  
  /**
   * The organization-specific XML processor is built only when an organization id is configured;
   * otherwise null is passed to the converter.
   */
  public DbResultSetToJsonConverter createDbResultSetToJsonConverter(OpenSearchService oss) {
    DbColumnNamesToOpenSearchFieldNamesConverter dbColumnNamesToOpenSearchFieldNamesConverter = this.target.getDbColumnNamesToOpenSearchFieldNamesConverter();
    VamSpecificXmlTypeProcessor vamSpecificXmlTypeProcessor = null;
    if (this.settings.getVamOrganizationId() != null) {
      vamSpecificXmlTypeProcessor = new VamSpecificXmlTypeProcessor(oss,
              this.target.getIndex(), dbColumnNamesToOpenSearchFieldNamesConverter);
    }
    return new DbResultSetToJsonConverter(oss, dbColumnNamesToOpenSearchFieldNamesConverter, this.lookupJoins, vamSpecificXmlTypeProcessor);
  }

  
  /**
   * Does nothing when the job is disabled, a shadow copy task is running or a run is already
   * active; otherwise it replicates exactly one window.
   */
  @Override
  public void run() {
    if (!this.enabled) {
      LOG.fine(this.id + ": Replication job is disabled");
      return;
    }
      
    if (this.shadowCopy != null && this.shadowCopy.isEnabled() && this.shadowCopy.isRunning()) {
      LOG.warning(this.id + ": Replication job is suspended while a shadow copy task is running"); 
      return;
    }
    if (this.stats.isRunning()) {
      LOG.info(this.id + ": Replication job is already running");
      return;
    }
    // Paired with stats.stop in the finally block, which is reached on every path from here on.
    this.stats.start();

    // Created before the try block so the finally block can persist it even when the run fails
    // early.
    ReplicationJobLogData logData = new ReplicationJobLogData(this);
    ResultSet rs = null;
    Connection connection = null;
    PreparedStatement preparedStatement = null;

    // Sum of successfully indexed documents over all bulk calls; it decides the empty-window shift
    // below and is passed to stats.stop.
    int overallCounter = 0;
    
    try {
      LOG.info(this.id + ": Started replication " + this.stats.getJobCount() + " - " + this.stats.getLastRunStartDate());
      LOG.info(this.id + ": Block size: " + this.settings.getBlockSize());
      LOG.info(this.id + ": Sync files: " + this.settings.isSyncFiles());
      LOG.info(this.id + ": Unzip synced files: " + this.settings.isUnzipSyncedFiles());
      LOG.info(this.id + ": Restart replication where left off: " + this.settings.isRestartReplicationWhereLeftOff());
      LOG.info(this.id + ": Adjust upper date limit in seconds: " + this.settings.getAdjustUpperDateLimitInSeconds());
      
      // A missing service throws ServiceNotFoundException, which the first catch block logs as a
      // failed start.
      DatabaseManager databaseManager = this.databaseManagerTracker.getService();
      PercolatorsManager percolatorsManager = this.percolatorsManagerTracker.getService(); 
      OpenSearchService oss = this.openSearchServiceTracker.getService();
      LastUpdateTimestampOnRestartHandler lastUpdateTimestampOnRestartHandler =
              new LastUpdateTimestampOnRestartHandler(
              this.id, oss, this.target.getIndex());
      
      // Handled before the index is prepared and queried, so this run already uses the start date
      // as its lower bound.
      if (this.forcedLastUpdateTimestampOnRestartReset) {
        this.forcedLastUpdateTimestampOnRestartReset = false;
        lastUpdateTimestampOnRestartHandler.deleteFromIndex();
        this.lastUpdateTimestampOnRestart = null;
        this.lastUpdateTimestamp = new Timestamp(this.settings.getReplicationStartDateAsDate().getTime());
        this.stats.reset();
      }
        
      BpcIndexState indexState = oss.getIndexState(this.target.getIndex());
      // When the callback creates the index, it uses the target's settings and mappings or the
      // service defaults, then resets mapping updater, restart timestamp, lower limit and stats,
      // because a new index must be filled from the start date.
      indexState.prepareUsing(new BpcIndexCreateCallable() {
        @Override
        public String createIndex(OpenSearchService oss2) throws OpenSearchRelatedException, ServiceNotFoundException, ModuleNotFoundException {
          String indexName = oss2.createIndex(target.getIndex(), 
                  (target.hasIndexCreationSettings()) ? target.getIndexCreationSettings() : oss2.getDefaultIndexCreationSettings(), 
                  (target.hasIndexMappings()) ? target.getIndexMappings() : null);
          indexMappingUpdater.reset();
          lastUpdateTimestampOnRestart = null;
          lastUpdateTimestamp = new Timestamp(settings.getReplicationStartDateAsDate().getTime());
          stats.reset();
          return indexName;
        }
      });
      
      // The stored restart timestamp is read only on the first run; a value earlier than the
      // current lower limit, such as one before a start date that was raised in the configuration,
      // is discarded.
      if (this.stats.isFirstRun()) {
        // load timestamp on restart
        this.lastUpdateTimestampOnRestart = lastUpdateTimestampOnRestartHandler.readFromIndex();
        if (this.lastUpdateTimestampOnRestart != null) {
          if (this.lastUpdateTimestampOnRestart.before(this.lastUpdateTimestamp)) {
            this.lastUpdateTimestampOnRestart = null;
          }
        }
      }
      
      // If the index is not usable, the state is reset and the run aborts through the generic
      // catch; firstRun stays true because it is only cleared further down, so the next run waits
      // again.
      if (this.stats.isFirstRun()) {
        long t1 = System.currentTimeMillis();
        try {
          if (!oss.waitForOpenSearch(60, new String[] { this.target.getIndex() })) {
            indexState.reset();
            throw new Exception("Replication job '" + this.id + "' failed. The target index '" + this.target.getIndex() + "' is not in an useable state.");
          }
        } finally {
          LOG.info(this.id + ": Waiting for ES index '" + this.target.getIndex() + "' took " + (System.currentTimeMillis() - t1) + "ms");
        }
      }

      connection = databaseManager.getDataSource(this.source.getDataSourceName()).getConnection();
      connection.setAutoCommit(false);

      // Chooses the starting lower limit once: the restart timestamp when resuming is enabled and
      // one is known, otherwise the evaluator's timestamp, but only when it is later than the
      // start date.
      if (this.stats.isFirstRun()) {
        LOG.info(this.id + ": firstRun - detecting lower date limit");
        if (this.settings.isRestartReplicationWhereLeftOff() && this.lastUpdateTimestampOnRestart != null) {
          // restart where the previous run left off
          this.lastUpdateTimestamp = new Timestamp(this.lastUpdateTimestampOnRestart.getTime());
          LOG.info(this.id + ": Using the restart timestamp: " + this.lastUpdateTimestamp);
        } else {
          Timestamp lowerLimitTimestamp = DbLowerLimitTimestampEvaluator.getLowerLimitTimestamp(
                  connection, 
                  this.source.getQueryTimeoutInSeconds(),
                  this.source.getTable(), 
                  this.source.getLastUpdateTimestampColumn(), 
                  this.lastUpdateTimestamp);
          // Skips empty windows at the start: with a start date years back and an oldest matching
          // row found much later, the first window begins at that row's timestamp instead of
          // stepping through empty ranges.
          if (lowerLimitTimestamp != null && lowerLimitTimestamp.after(this.lastUpdateTimestamp)) {
            LOG.info(this.id + ": Fittet start date to oldest record found in range. "
                    + "Old limit: " + this.lastUpdateTimestamp.toLocalDateTime() + " "
                    + "new limit: " + lowerLimitTimestamp.toLocalDateTime());
            this.lastUpdateTimestamp = lowerLimitTimestamp;
          } else {
            LOG.info(this.id + ": No lower limit fitting needed");
          }
        }
        this.stats.setFirstRun(false);
      }

      // The upper limit is the lower limit plus the configured day range, for example a lower
      // limit on day D and a range of 7 gives D+7. The window counts as reaching the latest
      // records when that upper limit is at or after this run's start time.
      Timestamp lowerDateLimit = DateUtil.cloneTimestampWithNanos(this.lastUpdateTimestamp);
      Timestamp upperDateLimit = DateUtil.addDaysToTimestamp(this.settings.getBlockDayRange(), this.lastUpdateTimestamp);
      boolean replicatingLatestRecords = upperDateLimit.getTime() >= this.stats.getLastRunStartDate().getTime();
      
      // The column calendar may be null, which selects the plain setTimestamp call for the upper
      // bound below.
      Calendar generalDateFieldColumnCalendar = DateUtil.getCalendar(this.source.getTimeZoneId());
      Calendar lastUpdateTimestampColumnCalendar = DateUtil.getCalendar(this.source.getLastUpdateTimestampColumnTimeZoneId());
      
      // The lower bound is exclusive, so a row whose timestamp equals the lower limit is not
      // selected again. The upper bound is inclusive: an empty window moves the lower limit to its
      // upper limit, so a row exactly there must be selected in this window. Rows come in ascending
      // timestamp order, which lastDate relies on.
      String query = new DbQueryBuilder(connection)
              .withQuery("SELECT * FROM $TABLE WHERE $LASTUPDATE_COLUMN > ? AND $LASTUPDATE_COLUMN <= ? ORDER BY $LASTUPDATE_COLUMN ASC")
              .withPlaceHolders(MapUtil.mapOf("$TABLE", this.source.getTable(), "$LASTUPDATE_COLUMN", this.source.getLastUpdateTimestampColumn()))
              .build();
      preparedStatement = connection.prepareStatement(query,
              ResultSet.TYPE_FORWARD_ONLY,
              ResultSet.CONCUR_READ_ONLY);
      // The lower bound is bound without a calendar; only the adjusted upper bound uses the
      // column's time zone calendar when one is configured.
      preparedStatement.setTimestamp(1, lowerDateLimit);
      logData.setQueryFromDate(lowerDateLimit);
      
      // Applies only to a window that reaches the present; with an adjustment of 30 the upper
      // bound is now minus 30000 ms, so rows updated in the last 30 seconds are left for a later
      // run.
      if (replicatingLatestRecords && this.settings.getAdjustUpperDateLimitInSeconds() > 0) {
        // upper limit is the current time minus the configured adjustment
        Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis() - (this.settings.getAdjustUpperDateLimitInSeconds() * 1000));
        if (lastUpdateTimestampColumnCalendar != null) {
          LOG.info(this.id + ": upper date limit query with " + this.settings.getAdjustUpperDateLimitInSeconds() + " seconds adjustment in '" + this.source.getLastUpdateTimestampColumnTimeZoneId() + "' timezone" 
                  + " - " + query + " (from:" + lowerDateLimit.toLocalDateTime() + ", to: " + currentTimestamp.toLocalDateTime() + ")");
          preparedStatement.setTimestamp(2, currentTimestamp, lastUpdateTimestampColumnCalendar);
          logData.setQueryToDate(currentTimestamp);
        } else {
          LOG.info(this.id + ": upper date limit query with " + this.settings.getAdjustUpperDateLimitInSeconds() + " seconds adjustment"
                  + " - " + query + " (from:" + lowerDateLimit.toLocalDateTime() + ", to: " + currentTimestamp.toLocalDateTime() + ")");
          preparedStatement.setTimestamp(2, currentTimestamp);
          logData.setQueryToDate(currentTimestamp);
        }
      } else {
        preparedStatement.setTimestamp(2, upperDateLimit);
        logData.setQueryToDate(upperDateLimit);
        LOG.info(this.id + ": regular query" 
                + " - " + query + " (from:" + lowerDateLimit.toLocalDateTime() + ", to: " + upperDateLimit.toLocalDateTime() + ")");
      }
      // Fetch size equals block size, so one fetch roughly fills one bulk request; a negative
      // query timeout leaves the driver default.
      preparedStatement.setFetchSize(this.settings.getBlockSize());
      if (this.source.getQueryTimeoutInSeconds() >= 0) {
        preparedStatement.setQueryTimeout(this.source.getQueryTimeoutInSeconds());
      }

      long beforeQueryTimestamp = System.currentTimeMillis();
      rs = preparedStatement.executeQuery();
      LOG.info(this.id + ": Query executed in " + (System.currentTimeMillis() - beforeQueryTimestamp) + "ms");

      // The index state is checked after the query and before every bulk call, so a run whose
      // index was deleted meanwhile stops with an exception instead of writing documents.
      if (!indexState.isValid()) {
        throw new Exception("Replication job (" + this.id + ") cancelled due to deleted index.");
      }

      this.indexMappingUpdater.using(oss, rs);

      // get OpenSearch client
      RestHighLevelClient osClient = oss.getClient();
      
      // The processor collects database IDs from successful bulk responses, capped at 10000, and
      // evaluates the percolators once after all blocks are sent.
      Set<Percolator> percolatorsFromIndex = percolatorsManager.getAllValidPercolatorsFromIndex(oss, this.target.getIndex());
      PercolatorsProcessor percolatorsProcessor = new PercolatorsProcessorImpl(oss, this.target.getIndex(), percolatorsFromIndex);
      percolatorsProcessor.setMaxNumberOfProcessableDatabaseIDs(10000L);

      DbResultSetToJsonConverter dbResultSetToJsonConverter
              = this.createDbResultSetToJsonConverter(oss);
      
      // Only a placeholder: it is read after the loop only when a bulk request is pending, which
      // means at least one row has overwritten it.
      Timestamp lastDate = new Timestamp(this.stats.getLastRunStartDate().getTime());
      BulkRequest bulkRequest = new BulkRequest().timeout(TimeValue.timeValueSeconds(60L));
      while (rs.next()) {
        
        // Rows marked deleted or belonging to another organization are skipped before lastDate is
        // updated, so they never move the lower limit.
        if (this.settings.getVamOrganizationId() != null) {
          if (!"0".equals(rs.getString("DELETED")) || !this.settings.getVamOrganizationId().equals(rs.getString("ORGANIZATIONID"))) {
            continue;
          }
        }
        
        lastDate = rs.getTimestamp(this.source.getLastUpdateTimestampColumn());
        this.lastDataRecordTimestamp = lastDate;
        
        // The document id comes from the id columns, so a row read again in a later window
        // overwrites the same document rather than adding one.
        String recordId = OpenSearchRecordID.create(rs, this.source.getIdColumns());
        
        // add record to bulk index request
        XContentBuilder jdbcResultSetContentBuilder = dbResultSetToJsonConverter.resultToJsonObject(
                rs, 
                this.settings.isSyncFiles(), 
                this.settings.isUnzipSyncedFiles(),
                generalDateFieldColumnCalendar,
                this.source.getLastUpdateTimestampColumn(),
                lastUpdateTimestampColumnCalendar
        );
        IndexRequest indexRequest = new IndexRequest().index(this.target.getIndex()).id(recordId).source(jdbcResultSetContentBuilder);
        // Synced files are routed through the index's attachment ingest pipeline.
        if (this.settings.isSyncFiles()) {
          indexRequest.setPipeline(oss.getAttachmentsPipelineName(this.target.getIndex()));
        }
        bulkRequest.add(
          indexRequest
        );

        // A block is sent as soon as it holds exactly blockSize requests; with a block size of
        // 1000 and 2500 rows, two blocks go out here and the remaining 500 after the loop.
        if (bulkRequest.numberOfActions() == this.settings.getBlockSize()) {
          LOG.fine(this.id + ": Blocksize reached. Send data to OpenSearch.");

          if (!indexState.isValid()) {
            throw new Exception("Replication job (" + this.id + ") cancelled due to deleted index.");
          }
          
          BulkResponse bulkResponse = osClient.bulk(bulkRequest, RequestOptions.DEFAULT);
          LOG.fine(this.id + ": OpenSearch call done");
          // Successes are counted before a failure throws, so a partly failed block still adds its
          // indexed documents to the total, while the lower limit keeps its previous value.
          overallCounter += this.getNumberOfSuccessfullyIndexedDocuments(bulkResponse);
          if (bulkResponse.hasFailures()) {
            throw new Exception(bulkResponse.buildFailureMessage());
          }
          
          // One ms before the block's last row: rows of the same timestamp may still follow, and a
          // run that fails before sending them must read them again.
          this.lastUpdateTimestamp = new Timestamp(lastDate.getTime() - 1);
          percolatorsProcessor.keepDatabaseIDsFromBulkResponse(bulkResponse);
          
          bulkRequest = new BulkRequest().timeout(TimeValue.timeValueSeconds(60L));
        }

        // Breaking here leaves the remaining rows unread, but the pending partial block is still
        // sent below and the lower limit advanced.
        if (this.forcedLastUpdateTimestampOnRestartReset) {
          LOG.info(this.id + ": Cancelling running replication job due to user request.");
          break;
        }
      }

      // Sends the last partial block; here the lower limit becomes the exact timestamp of the last
      // row, since the window holds no further rows.
      if (bulkRequest.numberOfActions() > 0) {

        if (!indexState.isValid()) {
          throw new Exception("Replication job (" + this.id + ") cancelled due to deleted index.");
        }
        
        BulkResponse bulkResponse = osClient.bulk(bulkRequest, RequestOptions.DEFAULT);
        LOG.fine(this.id + ": OpenSearch call done");
        overallCounter += this.getNumberOfSuccessfullyIndexedDocuments(bulkResponse);
        if (bulkResponse.hasFailures()) {
          throw new Exception(bulkResponse.buildFailureMessage());
        }
        
        this.lastUpdateTimestamp = lastDate;
        percolatorsProcessor.keepDatabaseIDsFromBulkResponse(bulkResponse);
      }

      LOG.info(this.id + ": call percolator");
      percolatorsProcessor.process();
      
      // nothing was replicated from this older date range, so the next run
      // continues after its upper date limit
      if (overallCounter == 0 && !replicatingLatestRecords) {
        // For a lower limit on day D and a range of 7 with no rows indexed, the next run starts at
        // D+7; a window that reaches the present keeps its lower limit so rows written later are
        // still found.
        this.lastUpdateTimestamp = DateUtil.cloneTimestampWithNanos(upperDateLimit);
        LOG.info(this.id + ": Shift fetch date lower limit to " + upperDateLimit);
      }

      LOG.info(this.id + ": Stop replication number " + this.stats.getJobCount() + " - " + new Date());
      LOG.info(this.id + ": Replicated " + overallCounter + " records in " + this.stats.runningTimeInMillis() + "ms");

      // Saving only on a change avoids an index write on every run that replicated nothing.
      if (this.lastUpdateTimestamp != null) {
        // only when no restart timestamp is known yet
        // or when the lastUpdateTimestamp has changed
        if (this.lastUpdateTimestampOnRestart == null || this.lastUpdateTimestampOnRestart.getTime() != this.lastUpdateTimestamp.getTime()) {
          this.lastUpdateTimestampOnRestart = DateUtil.cloneTimestampWithNanos(this.lastUpdateTimestamp);
          lastUpdateTimestampOnRestartHandler.saveToIndex(this.lastUpdateTimestampOnRestart);
        }
      }
      
      // The callback is only reached when the run completes without an exception.
      if (this.callback != null) {
        this.callback.onFinished("replication", this, percolatorsProcessor);
      }
      
      this.stats.resetLastOccurredException();
    } catch (ServiceNotFoundException ex) {
      // Specific exception types are caught before general ones; every branch keeps the exception
      // in stats, and the lower limit keeps the value of the last successfully sent block, so the
      // next run resumes from there.
      this.stats.keepAsLastOccurredException(ex);
      LOG.log(Level.SEVERE, this.id + ": Failed to start the replication job. " + ex.getMessage(), ex);
    } catch (SQLRecoverableException ex) {
      this.stats.keepAsLastOccurredException(ex);
      LOG.log(Level.SEVERE, this.id + ": Could be that setting the pool properties like pool.testOnBorrow, ... can solve this error (Timeout, BPC-1893): " + ex.getMessage(), ex);
    } catch (SQLException ex) {
      this.stats.keepAsLastOccurredException(ex);
      LOG.log(Level.SEVERE, this.id + ": SQL error: " + ex.getLocalizedMessage(), ex);
    } catch (IOException | OpenSearchException ex) {
      this.stats.keepAsLastOccurredException(ex);
      LOG.log(Level.SEVERE, this.id + ": OpenSearch error: " + ex.getLocalizedMessage(), ex);
    } catch (Exception ex) {
      this.stats.keepAsLastOccurredException(ex);
      LOG.log(Level.SEVERE, this.id + ": Unexpected Exception!", ex);
    } catch (Throwable ex) {
      this.stats.keepAsLastOccurredException(ex);
      LOG.log(Level.SEVERE, this.id + ": Unexpected Throwable!", ex);
    } finally {
      // Each close failure is only logged, so the remaining resources are still closed and the
      // stats and log data are always written.
      if (preparedStatement != null) {
        try {
          preparedStatement.close();
        } catch (SQLException ex) {
          LOG.log(Level.SEVERE, this.id + ": Closing prepared statement failed.", ex);
        }
      }
      
      if (rs != null) {
        try {
          rs.close();
        } catch (SQLException ex) {
          LOG.log(Level.SEVERE, this.id + ": Closing ResultSet failed.", ex);
        }
      }
      
      if (connection != null) {
        try {
          connection.close();
        } catch (SQLException ex) {
          LOG.log(Level.SEVERE, this.id + ": Closing database connection failed.", ex);
        }
      }
      
      this.stats.stop(overallCounter);
      
      logData.setValues(this.stats);
      this.persistLogData(logData);
    }
  }

  
  /**
   * Counts items that did not fail; a null response gives 0 and a response with 1000 items, 3 of
   * them failed, gives 997.
   */
  private int getNumberOfSuccessfullyIndexedDocuments(BulkResponse bulkResponse) {
    int result = 0;
    if (bulkResponse != null) {
      for(BulkItemResponse response : bulkResponse.getItems()) {
        if (!response.isFailed()) {
          result++;
        }
      }
    }
    return result;
  }
  
  
  /**
   * Runs only when logging is enabled; any failure, including a missing service, is logged as a
   * warning so it cannot escape the finally block of run.
   */
  private void persistLogData(ReplicationJobLogData replicationJobLogData) {
    LOG.fine("persistLogData replicationJobsLogData=...");
    if (this.settings.isLoggingEnabled()) {
      try {
        ReplicationJobsLogService replicationJobsLogService =
              this.replicationJobsLogServiceTracker.getService();
        replicationJobsLogService.log(replicationJobLogData);
      } catch (Exception ex) {
        LOG.log(Level.WARNING, "Failed to persist the replication job log data.", ex);
      }
    }
  }
  
  
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ReplicationJob)) {
      return false;
    }
    ReplicationJob that = (ReplicationJob) o;
    return id.equals(that.id);
  }
  

  @Override
  public int hashCode() {
    return Objects.hash(id);
  }
  
  
  /**
   * Name, stats and timestamps other than the lower limit are left out of the text.
   */
  @Override
  public String toString() {
    return "ReplicationJob{" +
            "id=" + this.id + 
            ", enabled=" + this.enabled + 
            ", settings=" + this.settings + 
            ", source=" + this.source + 
            ", target=" + this.target + 
            ", lastUpdateTimestamp=" + this.lastUpdateTimestamp + 
            ", shadowCopy=" + this.shadowCopy +
            ", tailSync=" + this.tailSync +
            ", consistencyCheck=" + this.consistencyCheck +
            ", lookupJoins=" + this.lookupJoins +
            '}';
  }
  
}
