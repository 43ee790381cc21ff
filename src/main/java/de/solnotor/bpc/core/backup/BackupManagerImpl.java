/*
 * Manages OpenSearch snapshot backups held in one fixed snapshot repository. It creates, lists,
 * deletes, activates, restores, downloads and exports snapshots, and hands scheduled backup jobs
 * to a BackupJobs helper. OpenSearch, the client session manager, the module manager and the event
 * manager are looked up through trackers on each call rather than held. Each operation builds a
 * short-lived Snapshotter around the current OpenSearchService and first fetches the snapshot
 * info, failing with BackupNotFoundException when it is missing. Successful changes are pushed to
 * sessions with the bpcadmin role over websockets. Download and export restore the snapshot into
 * uniquely prefixed temporary indices, read them, and delete them afterwards.
 */
package de.solnotor.bpc.core.backup;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.AbstractSettingUpdatedEventHandler;
import de.solnotor.bpc.api.BackupJobInfo;
import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.BackupSetting;
import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.backup.BackupActivatedInfo;
import de.solnotor.bpc.api.backup.BackupJob;
import de.solnotor.bpc.api.backup.BackupRestoredInfo;
import de.solnotor.bpc.api.backup.BackupSnapshotInfo;
import de.solnotor.bpc.api.backup.exception.BackupConflictException;
import de.solnotor.bpc.api.backup.exception.BackupException;
import de.solnotor.bpc.api.backup.exception.BackupJobNotFoundException;
import de.solnotor.bpc.api.backup.exception.BackupNotFoundException;
import de.solnotor.bpc.api.backup.exception.BackupRepositoryNotFoundException;
import de.solnotor.bpc.api.exception.IndexMigrationException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.BpcIndexInfo;
import de.solnotor.bpc.api.response.GlobalConfig;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.opensearch.ModuleConfigurationPersistenceHandler;
import de.solnotor.bpc.core.opensearch.migration.BpcIndicesMigrator;
import de.solnotor.bpc.core.resource.response.SettingsBasedConfigImpl;
import de.solnotor.bpc.core.service.EventManagerImpl;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastWebsocketMessage;
import de.solnotor.bpc.util.DictionaryUtil;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.ObjectMapperPool;
import de.solnotor.bpc.util.SetUtil;
import de.solnotor.bpc.util.StringUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.StreamingOutput;

import org.jetbrains.annotations.NotNull;
import org.opensearch.OpenSearchException;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.search.SearchScrollRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.osgi.framework.BundleContext;

/**
 * Combines the BackupManager API with the BpcService lifecycle. The trackers, the job registry and
 * the event registration are all created in the constructor and released in shutdownService.
 */
public class BackupManagerImpl implements BackupManager, BpcService {
    private static final Logger LOG = Logger.getLogger(BackupManagerImpl.class.getName());

    /**
     * Websocket topics sent to bpcadmin sessions after a snapshot is created, deleted, activated
     * or restored. The payload for created and deleted is the snapshot info converted to a map.
     */
    public static final String BACKUP_EVENT_TOPIC_CREATED = "de/solnotor/bpc/core/backup/backupCreated";
    public static final String BACKUP_EVENT_TOPIC_DELETED = "de/solnotor/bpc/core/backup/backupDeleted";
    public static final String BACKUP_EVENT_TOPIC_ACTIVATED = "de/solnotor/bpc/core/backup/backupActivated";
    public static final String BACKUP_EVENT_TOPIC_RESTORED = "de/solnotor/bpc/core/backup/backupRestored";

    /**
     * Every snapshot read, write, restore and repository registration in this class goes through
     * this one repository name.
     */
    public static final String SNAPSHOTS_REPOSITORY_NAME = "bpc_backup";

    /**
     * Owns the backup job schedules. Every job query and change below is passed straight to it.
     */
    private final BackupJobs backupJobs;
    private final BundleContext bundleContext;

    /**
     * The services are fetched through these trackers at the moment they are needed. A getService
     * call can throw ServiceNotFoundException, and that exception propagates out of the public
     * methods that declare it.
     */
    private final BpcServicesTracker<ModuleManager> moduleManagerTracker;
    private final BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker;
    private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
    private final BpcServicesTracker<EventManager> eventManagerTracker;

    /**
     * Holds the handler for backupRepository setting updates so that shutdownService can
     * unregister it.
     */
    private final EventRegistration eventRegistration;

    public BackupManagerImpl( BundleContext bundleContext ) {
        this.bundleContext = bundleContext;
        this.backupJobs = new BackupJobs( this.bundleContext );
        this.moduleManagerTracker = new BpcServicesTracker<>( this.bundleContext, ModuleManager.class );
        this.clientSessionManagerTracker = new BpcServicesTracker<>( this.bundleContext, ClientSessionManager.class );
        this.openSearchServiceTracker = new BpcServicesTracker<>( this.bundleContext, OpenSearchService.class );
        this.eventManagerTracker = new BpcServicesTracker<>( this.bundleContext, EventManager.class );

        this.eventRegistration = new EventRegistration( this.bundleContext );
        // Registers for updates of the _core module's backupRepository setting. Each new
        // repository definition is pushed to OpenSearch by BackupRepositoryUpdatedEventHandler.
        this.eventRegistration.forModuleUpdatedEvents( "_core", "backupRepository", new BackupRepositoryUpdatedEventHandler() );
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        LOG.info( "shutdownService" );
        // Shutdown order: stop the scheduled jobs first, then drop the setting listener, then stop
        // the service trackers this instance opened.
        this.backupJobs.destroy();
        this.eventRegistration.unregisterAllEventHandler();
        BpcServicesTracker.stopAll( this );
    }

    /**
     * Pure delegations to BackupJobs. The query results and the scheduling semantics come entirely
     * from that class.
     */
    @Override
    public List<BackupJobInfo> getBackupJobs() {
        return this.backupJobs.getBackupJobs();
    }

    @Override
    public int getNumberOfScheduledBackupJobs() {
        return this.backupJobs.getNumberOfScheduledBackupJobs();
    }

    @Override
    public Set<String> getIdentifiersOfScheduledBackupJobs() {
        return this.backupJobs.getIdentifiersOfScheduledBackupJobs();
    }

    @Override
    public Set<String> getIdentifiersOfBackupJobs() {
        return this.backupJobs.getIdentifiersOfBackupJobs();
    }

    /**
     * Scheduling, stopping and deleting only log and forward to BackupJobs. This class adds no
     * validation of the identifier or the setting.
     */
    @Override
    public void scheduleBackupJobWithSettings( String backupJobIdentifier, BackupSetting backupSetting ) {
        LOG.info( "scheduleBackupJobWithSettings backupJobIdentifier=" + backupJobIdentifier + ", backupJobSetting=" + backupSetting );
        this.backupJobs.scheduleBackupJobWithSettings( backupJobIdentifier, backupSetting );
    }

    @Override
    public void stopBackupJob( String backupJobIdentifier ) {
        LOG.info( "stopBackupJob backupJobIdentifier=" + backupJobIdentifier );
        this.backupJobs.stopBackupJob( backupJobIdentifier );
    }


    @Override
    public void stopBackupJobsWithPrefix( String backupJobIdentifierPrefix ) {
        LOG.info( "stopBackupJobsWithPrefix backupJobIdentifierPrefix=" + backupJobIdentifierPrefix );
        this.backupJobs.stopBackupJobsWithPrefix( backupJobIdentifierPrefix );
    }

    @Override
    public void deleteBackupJob( String backupJobIdentifier ) {
        LOG.info( "deleteBackupJob backupJobIdentifier=" + backupJobIdentifier );
        this.backupJobs.deleteBackupJob( backupJobIdentifier );
    }

    @Override
    public List<BackupSnapshotInfo> getAllBackups() throws ServiceNotFoundException, BackupRepositoryNotFoundException, OpenSearchRelatedException {
        LOG.info( "getAllBackups" );

        // Lists every snapshot in the fixed repository. The declared
        // BackupRepositoryNotFoundException comes from Snapshotter when that repository is not
        // registered.
        OpenSearchService oss = this.openSearchServiceTracker.getService();
        Snapshotter snapshotter = new Snapshotter( oss );

        return snapshotter.getAllSnapshots( SNAPSHOTS_REPOSITORY_NAME );
    }

    @Override
    public BackupSnapshotInfo getBackupInfo( String snapshotName ) throws BackupRepositoryNotFoundException, BackupNotFoundException, ServiceNotFoundException, OpenSearchRelatedException {
        LOG.info( "getBackupInfo snapshotName=" + snapshotName );

        OpenSearchService oss = this.openSearchServiceTracker.getService();
        Snapshotter snapshotter = new Snapshotter( oss );

        BackupSnapshotInfo snapshotInfo = snapshotter.getSnapshot( SNAPSHOTS_REPOSITORY_NAME, snapshotName );
        // A null result from Snapshotter is the only way a missing snapshot is detected here, and
        // it becomes a BackupNotFoundException.
        if ( snapshotInfo == null ) throw new BackupNotFoundException( SNAPSHOTS_REPOSITORY_NAME, snapshotName );

        return snapshotInfo;
    }

    @Override
    public BackupSnapshotInfo createBackupUsingBackupJob( String backupJobIdentifier ) throws BackupException, ServiceNotFoundException, OpenSearchRelatedException {
        LOG.info( "createBackupUsingBackupJob backupJobIdentifier=" + backupJobIdentifier );

        BackupJob backupJob = this.backupJobs.getBackupJob( backupJobIdentifier );
        // An unknown job identifier fails before any OpenSearch work is done.
        if ( backupJob == null ) throw new BackupJobNotFoundException( backupJobIdentifier );

        // The job supplies a fresh snapshot name and the indices from its BackupSetting. The
        // backup itself runs through createBackup, so it gets the same repository bootstrap and
        // websocket event.
        BackupSnapshotInfo backupInfo = createBackup( backupJob.getNewSnapshotName(), backupJob.getBackupSetting().getIndicesToBackup() );
        // Records the snapshot's start time on the job as its latest backup. This runs only after
        // createBackup returned without throwing.
        backupJob.setTimestampOfLatestBackup( backupInfo.getStartTimeInMillis() );

        return backupInfo;
    }

    @Override
    public BackupSnapshotInfo createBackup( String snapshotName, Set<String> indicesToBackup ) throws BackupException, ServiceNotFoundException, OpenSearchRelatedException {
        LOG.info( "createBackup snapshotName=" + snapshotName + ", indicesToBackup=" + indicesToBackup );

        // Both services are fetched before any work starts, so a missing session manager fails the
        // call before a snapshot exists.
        OpenSearchService oss = this.openSearchServiceTracker.getService();
        ClientSessionManager clientSessionManager = this.clientSessionManagerTracker.getService();
        Snapshotter snapshotter = new Snapshotter( oss );

        try {
            // The repository is registered lazily on the first backup, using the definition stored
            // in the core module's backupRepository setting. Any failure in the existence check,
            // in the setting lookup or in the registration is wrapped into a BackupException with
            // BACKUP_REPOSITORY_FAILURE.
            if ( !snapshotter.existsBackupRepository( SNAPSHOTS_REPOSITORY_NAME ) ) {
                CoreModule coreModule = this.moduleManagerTracker.getService().getModuleByClass( CoreModule.class );
                Setting backupRepositorySetting = coreModule.getConfiguration().getSetting( "backupRepository" );
                Map<String, Object> backupRepositoryDefinition = backupRepositorySetting.getSettingValue().asMap();
                snapshotter.createBackupRepository( SNAPSHOTS_REPOSITORY_NAME, backupRepositoryDefinition );
            }
        } catch ( Exception ex ) {
            throw new BackupException( CoreErrorCode.BACKUP_REPOSITORY_FAILURE, "CORE_ERROR_BACKUP_REPOSITORY_CREATION_FAILED", MapUtil.mapOf( "repositoryName", SNAPSHOTS_REPOSITORY_NAME ), ex );
        }

        BackupSnapshotInfo snapshotInfo = snapshotter.createSnapshot( SNAPSHOTS_REPOSITORY_NAME, snapshotName, indicesToBackup );
        // Snapshotter reports a failed snapshot as null rather than as an exception, so null is
        // turned into BACKUP_CREATION_FAILED here.
        if ( snapshotInfo == null ) {
            throw new BackupException( CoreErrorCode.BACKUP_CREATION_FAILED, "CORE_ERROR_BACKUP_SNAPSHOT_CREATION_FAILED", MapUtil.mapOf( "snapshotName", snapshotName ) );
        }

        // The created event is sent asynchronously to bpcadmin sessions only after the snapshot
        // info exists.
        clientSessionManager.sendToUserRolesByWebsocketAsync( SetUtil.setOf( "bpcadmin" ), BACKUP_EVENT_TOPIC_CREATED, JsonUtil.getInstance().convertPojoToMap( snapshotInfo ) );
        return snapshotInfo;
    }

    @Override
    public BackupSnapshotInfo deleteBackup( String snapshotName ) throws BackupRepositoryNotFoundException, BackupNotFoundException, ServiceNotFoundException, OpenSearchRelatedException {
        LOG.info( "deleteBackup snapshotName=" + snapshotName );

        OpenSearchService oss = this.openSearchServiceTracker.getService();
        ClientSessionManager clientSessionManager = this.clientSessionManagerTracker.getService();
        Snapshotter snapshotter = new Snapshotter( oss );

        // The info is read before deleting, for two reasons: a missing snapshot yields
        // BackupNotFoundException, and the info is still available for the deleted event and the
        // return value after the snapshot is gone.
        BackupSnapshotInfo snapshotInfo = snapshotter.getSnapshot( SNAPSHOTS_REPOSITORY_NAME, snapshotName );
        if ( snapshotInfo == null ) throw new BackupNotFoundException( SNAPSHOTS_REPOSITORY_NAME, snapshotName );

        snapshotter.deleteSnapshot( SNAPSHOTS_REPOSITORY_NAME, snapshotName );

        clientSessionManager.sendToUserRolesByWebsocketAsync( SetUtil.setOf( "bpcadmin" ), BACKUP_EVENT_TOPIC_DELETED, JsonUtil.getInstance().convertPojoToMap( snapshotInfo ) );
        return snapshotInfo;
    }

    @Override
    public BackupActivatedInfo activateBackup( String snapshotName ) throws BackupNotFoundException, BackupConflictException, BackupException, ServiceNotFoundException, OpenSearchRelatedException {
        LOG.info( "activateBackup snapshotName=" + snapshotName );

        OpenSearchService oss = this.openSearchServiceTracker.getService();
        ClientSessionManager clientSessionManager = this.clientSessionManagerTracker.getService();
        Snapshotter snapshotter = new Snapshotter( oss );

        // Activation replaces live indices with the snapshot's copies. For an aliased index it
        // restores under a new or original name and then repoints the alias. For a plain index it
        // deletes the live one and restores in place.
        BackupSnapshotInfo snapshotInfo = snapshotter.getSnapshot( SNAPSHOTS_REPOSITORY_NAME, snapshotName );
        if ( snapshotInfo == null ) throw new BackupNotFoundException( SNAPSHOTS_REPOSITORY_NAME, snapshotName );

        // check the current index aliases
        List<String> backupIndexNames = snapshotInfo.getIndices();
        // Pre-check over all indices. If any alias already points at more than one index,
        // activation is refused before the start event is fired and before any index is restored
        // or changed.
        for ( String index : backupIndexNames ) {
            String aliasOfIndex = oss.aliasFromBpcIndexName( index );
            if ( aliasOfIndex != null ) {
                Set<String> existingIndexNames = oss.getIndexNamesWithAlias( aliasOfIndex );
                if ( existingIndexNames.size() > 1 ) {
                    throw new BackupConflictException( CoreErrorCode.BACKUP_ACTIVATION_FAILED, "Backup activation failed due to inconsistency. There are ${numberOfIndicesWithAlias} indices with the alias '${alias}': ${indexNames}",
                            MapUtil.mapOf( "numberOfIndicesWithAlias", Integer.valueOf( existingIndexNames.size() ),
                                    "alias", aliasOfIndex,
                                    "indexNames", "" + Arrays.asList( existingIndexNames.toArray( new String[0] ) ),
                                    "snapshot", snapshotName ) );
                }
            }
        }

        // Builds a list parallel to backupIndexNames, holding each index's alias or, when there is
        // none, the index name itself. For example, indices [A, B] where only A maps to alias X
        // give [X, B]. This list is sent with both restore events.
        List<String> aliasesOfBackupIndices = new ArrayList<>();
        for ( String backupIndexName : backupIndexNames ) {
            String aliasOfBackupIndexName = oss.aliasFromBpcIndexName( backupIndexName );
            if ( aliasOfBackupIndexName != null ) {
                aliasesOfBackupIndices.add( aliasOfBackupIndexName );
            } else {
                aliasesOfBackupIndices.add( backupIndexName );
            }
        }

        boolean bpcConfigurationIndexRestored = false;
        List<Map<String, Object>> summary = new ArrayList<>();
        // The done event in the finally block is sent only when this start event went out, so
        // listeners never see a done without a start.
        boolean startEventSent = sendBackupRestoreStartEvent( snapshotName, aliasesOfBackupIndices, backupIndexNames );

        try {
            // Waits two seconds after the start event before touching any index. An interrupt or
            // any other exception during the sleep is swallowed and the restore continues.
            try { Thread.sleep( 2000L ); } catch ( Exception ex ) { }

            for ( String backupIndexName : backupIndexNames ) {
                Map<String, Object> summaryEntry = new HashMap<>();
                summaryEntry.put( "backupIndexName", backupIndexName );

                String aliasOfIndex = oss.aliasFromBpcIndexName( backupIndexName );
                if ( aliasOfIndex != null ) {
                    summaryEntry.put( "alias", aliasOfIndex );

                    // The alias is read again per index, because earlier iterations of this loop
                    // can change aliases. The same more-than-one check is repeated here.
                    Set<String> existingIndexNames = oss.getIndexNamesWithAlias( aliasOfIndex );
                    if ( existingIndexNames.size() > 1 ) {
                        throw new BackupConflictException( CoreErrorCode.BACKUP_ACTIVATION_FAILED, "Backup activation failed due to inconsistency. There are ${numberOfIndicesWithAlias} indices with the alias '${alias}': ${indexNames}",
                                MapUtil.mapOf( "numberOfIndicesWithAlias", Integer.valueOf( existingIndexNames.size() ),
                                        "alias", aliasOfIndex,
                                        "indexNames", "" + Arrays.asList( existingIndexNames.toArray( new String[0] ) ),
                                        "snapshot", snapshotName ) );
                    }

                    String newIndexName;
                    // If an index with the snapshot's own name still exists, the copy is restored
                    // under a new name generated for the alias. Otherwise the original name is
                    // reused. Either way the existing index is not overwritten by the restore.
                    if (oss.existsIndex(backupIndexName)) {
                        newIndexName = oss.newIndexNameForAlias(aliasOfIndex);
                    } else {
                        newIndexName = backupIndexName;
                    }
                    LOG.info( "Activating backup index '" + backupIndexName + "' to new index '" + newIndexName + "'" );
                    snapshotter.restoreSingleSnapshotIndex( SNAPSHOTS_REPOSITORY_NAME, snapshotName, backupIndexName, newIndexName, false );
                    summaryEntry.put( "restoredToIndexName", newIndexName );

                    // Exactly one current index: the alias is moved to the restored index and the
                    // old index is closed, not deleted. No current index: the alias is simply
                    // attached. More than one current index cannot reach this point because of the
                    // throw above.
                    if ( existingIndexNames.size() == 1 ) {
                        String currentIndexName = existingIndexNames.iterator().next();
                        oss.moveAlias( currentIndexName, newIndexName );

                        oss.closeIndex( currentIndexName );
                    } else if ( existingIndexNames.size() == 0 ) {
                        oss.addAliasToIndex( aliasOfIndex, newIndexName );
                    }

                    // A restored configuration index is migrated to the current model and then all
                    // modules are reloaded from it. Failures in either step are only logged, so
                    // the remaining indices are still activated.
                    if ( "bpc-configuration".equalsIgnoreCase( aliasOfIndex ) ) {
                        bpcConfigurationIndexRestored = true;

                        // migrate the new index
                        try {
                            BpcIndicesMigrator indicesMigrator = new BpcIndicesMigrator( oss );
                            indicesMigrator.migrateBpcConfigurationIndex();
                        } catch ( IndexMigrationException ex ) {
                            LOG.log( Level.SEVERE, "Could not migrate the '" + aliasOfIndex + "' index", ex );
                        }

                        // reload all modules
                        try {
                            this.moduleManagerTracker.getService().reloadAllModules();
                        } catch ( SettingException ex ) {
                            LOG.log( Level.SEVERE, "Could not reload all modules due to a setting problem.", ex );
                        }
                    } else if ( "bpc-notification".equalsIgnoreCase( aliasOfIndex ) ) {
                        // The notification index only needs migration, with no module reload. A
                        // migration failure is logged and the loop continues.
                        try {
                            BpcIndicesMigrator indicesMigrator = new BpcIndicesMigrator( oss );
                            indicesMigrator.migrateBpcNotificationIndex();
                        } catch ( IndexMigrationException ex ) {
                            LOG.log( Level.SEVERE, "Could not migrate the '" + aliasOfIndex + "' index", ex );
                        }
                    }

                } else {
                    // An index without an alias is replaced in place. The live index of the same
                    // name is deleted first, so its current content is lost before the restore
                    // runs.
                    if (oss.existsIndex(backupIndexName)) {
                        oss.deleteIndex(backupIndexName);
                    }

                    LOG.info( "Activating backup index '" + backupIndexName );
                    snapshotter.restoreSingleSnapshotIndex( SNAPSHOTS_REPOSITORY_NAME, snapshotName, backupIndexName, backupIndexName, false );
                    summaryEntry.put( "restoredToIndexName", backupIndexName );
                }

                // The summary only gains an entry after that index was fully handled. If an
                // exception interrupts the loop, the done event lists only the completed indices.
                summary.add( summaryEntry );
            }
        } finally {
            // Runs on success and on failure alike, so listeners are told the restore ended even
            // when an exception is propagating.
            if ( startEventSent ) {
                sendBackupRestoreDoneEvent( snapshotName, aliasesOfBackupIndices, summary );
            }
        }

        // Records whether the configuration index was part of the activation. The activated
        // websocket event and the cluster broadcast below depend on this flag.
        BackupActivatedInfo backupActivatedInfo = new BackupActivatedInfoImpl( snapshotName, bpcConfigurationIndexRestored ? Boolean.TRUE : Boolean.FALSE );
        clientSessionManager.sendToUserRolesByWebsocketAsync( SetUtil.setOf( "bpcadmin" ), BACKUP_EVENT_TOPIC_ACTIVATED,
                MapUtil.mapOf(
                        "BackupName", backupActivatedInfo.getBackupName(),
                        "BpcConfigurationIndex", backupActivatedInfo.isBpcConfigurationIndex() ) );


        // Restoring configuration changes state shared by all instances, so a broadcast is fired
        // to them. It requires the tracked EventManager to be an EventManagerImpl for the server
        // UUID; any other implementation makes the cast throw after the indices were already
        // activated.
        if ( bpcConfigurationIndexRestored ) {
            // send broadcast to all BPC instances
            EventManager eventManager = this.eventManagerTracker.getService();
            BroadcastWebsocketMessage broadcastWebsocketMessage = new BroadcastWebsocketMessage( ((EventManagerImpl)eventManager).getServerUUID(), LocalDateTime.now(), "BpcConfigurationIndexRestored", null );
            eventManager.fireEvent( "de/solnotor/os-bpc-plugin-send-broadcast-message-to-all", "msg", broadcastWebsocketMessage );
        }

        return backupActivatedInfo;
    }

    /**
     * Fires the restore start event with the snapshot name, the aliases and the raw index names.
     * Any exception, including a missing event manager, is logged as a warning and reported as
     * false instead of being thrown.
     */
    private boolean sendBackupRestoreStartEvent( String snapshotName, List<String> aliasesOfBackupIndices, List<String> backupIndexNames ) {
        try {
            this.eventManagerTracker.getService().fireEvent( "de/solnotor/bpc/core/backup/restore/start",
                    DictionaryUtil.dictionaryOf( "snapshot", snapshotName, "aliases", aliasesOfBackupIndices, "indices", backupIndexNames ) );
            return true;
        } catch ( Exception ex ) {
            LOG.log( Level.WARNING, "Failed to send the backup restore start event.", ex );
        }

        return false;
    }

    /**
     * Same contract as the start event, with the per-index summary as payload. activateBackup
     * ignores the returned flag.
     */
    private boolean sendBackupRestoreDoneEvent( String snapshotName, List<String> aliasesOfBackupIndices, List<Map<String, Object>> summary ) {
        try {
            this.eventManagerTracker.getService().fireEvent( "de/solnotor/bpc/core/backup/restore/done",
                    DictionaryUtil.dictionaryOf( "snapshot", snapshotName, "aliases", aliasesOfBackupIndices, "summary", summary ) );
            return true;
        } catch ( Exception ex ) {
            LOG.log( Level.WARNING, "Failed to send the backup restore done event.", ex );
        }

        return false;
    }


    @Override
    public BackupRestoredInfo restoreBackup( String snapshotName, String givenIndexName ) throws BackupNotFoundException, BackupConflictException, BackupException, ServiceNotFoundException, OpenSearchRelatedException {
        LOG.info( "restoreBackup snapshotName=" + snapshotName + ", givenIndexName=" + givenIndexName );

        OpenSearchService oss = this.openSearchServiceTracker.getService();
        ClientSessionManager clientSessionManager = this.clientSessionManagerTracker.getService();
        Snapshotter snapshotter = new Snapshotter( oss );

        BackupSnapshotInfo snapshotInfo = snapshotter.getSnapshot( SNAPSHOTS_REPOSITORY_NAME, snapshotName );
        if ( snapshotInfo == null ) throw new BackupNotFoundException( SNAPSHOTS_REPOSITORY_NAME, snapshotName );

        List<String> indices = snapshotInfo.getIndices();
        // With exactly one index, the caller may choose the target name. A null or empty
        // givenIndexName keeps the snapshot's index name. For example, index idx1 and an empty
        // givenIndexName restore to idx1, which fails with a conflict if idx1 exists.
        if ( indices.size() == 1 ) {
            String backupIndexName = indices.get( 0 );
            String restoreToIndexName = StringUtil.isNullOrEmpty( givenIndexName ) ? backupIndexName : givenIndexName;

            // Restore never overwrites: an existing target index is a BackupConflictException and
            // nothing is restored.
            if ( oss.existsIndex( restoreToIndexName ) ) {
                throw new BackupConflictException( CoreErrorCode.BACKUP_RESTORE_FAILED, "Restore not possible. There is already an index with the name '${index}'.",
                        MapUtil.mapOf( "index", restoreToIndexName ) );
            } else {
                LOG.info( "Restoring backup index: " + backupIndexName + " to new index " + restoreToIndexName );
                // In this branch an OpenSearchRelatedException from the restore propagates
                // unwrapped, unlike the multi-index branch below, which wraps it into a
                // BackupException.
                snapshotter.restoreSingleSnapshotIndex( SNAPSHOTS_REPOSITORY_NAME, snapshotName, backupIndexName, restoreToIndexName, false );

                BackupRestoredInfo backupRestoredInfo = new BackupRestoredInfoImpl( snapshotName, backupIndexName, restoreToIndexName );
                clientSessionManager.sendToUserRolesByWebsocketAsync( SetUtil.setOf( "bpcadmin" ), BACKUP_EVENT_TOPIC_RESTORED,
                        MapUtil.mapOf( "BackupName", backupRestoredInfo.getBackupName(), "RestoredFromIndex", backupRestoredInfo.getRestoredFromIndex(), "RestoredToIndex", backupRestoredInfo.getRestoredToIndex() ) );

                return backupRestoredInfo;
            }
        } else {
            // For zero or several indices, givenIndexName is ignored. Every index is restored
            // under its own name, so each one must be absent; the first existing one aborts the
            // whole restore before anything is restored.
            for ( String index : indices ) {
                if ( oss.existsIndex( index ) ) {
                    throw new BackupConflictException( CoreErrorCode.BACKUP_RESTORE_FAILED, "Restore not possible. There is already an index with the name '${index}'.",
                            MapUtil.mapOf( "index", index ) );
                }
            }

            try {
                snapshotter.restoreAllSnapshotIndices( SNAPSHOTS_REPOSITORY_NAME, snapshotName, false );

                BackupRestoredInfo backupRestoredInfo = new BackupRestoredInfoImpl( snapshotName );
                clientSessionManager.sendToUserRolesByWebsocketAsync( SetUtil.setOf( "bpcadmin" ), BACKUP_EVENT_TOPIC_RESTORED,
                        MapUtil.mapOf( "BackupName", backupRestoredInfo.getBackupName() ) );

                return backupRestoredInfo;
            } catch ( OpenSearchRelatedException ex ) {
                throw new BackupException( CoreErrorCode.BACKUP_RESTORE_FAILED, "Could not restore the indices of the snapshot '${snapshotName}'.",
                        MapUtil.mapOf( "snapshotName", snapshotName ), ex );
            }
        }
    }

    @Override
    public StreamingOutput downloadSnapshotContent( String snapshotName ) throws BackupNotFoundException, BackupConflictException, BackupException, ServiceNotFoundException, OpenSearchRelatedException {
        LOG.info( "downloadSnapshotContent snapshotName=" + snapshotName );

        OpenSearchService oss = this.openSearchServiceTracker.getService();
        Snapshotter snapshotter = new Snapshotter( oss );

        BackupSnapshotInfo snapshotInfo = snapshotter.getSnapshot( SNAPSHOTS_REPOSITORY_NAME, snapshotName );
        if ( snapshotInfo == null ) throw new BackupNotFoundException( SNAPSHOTS_REPOSITORY_NAME, snapshotName );

        // Restores the whole snapshot into temporary indices and returns a StreamingOutput that
        // writes them as one JSON array. The temporary indices exist from here until the stream's
        // write method finishes, because they are deleted only in its finally block.
        List<String> indices = snapshotInfo.getIndices();
        TemporaryIndices temporaryIndices = new TemporaryIndices( oss, indices );

        // Temporary names can repeat, for example across restarts, because the prefix counter
        // lives only in memory. A clash is refused rather than read or deleted.
        if ( temporaryIndices.existsAtLeastOneOfThem() ) {
            throw new BackupConflictException( CoreErrorCode.BACKUP_DOWNLOAD_FAILED, "Download not possible. There is already an index with the temporary name '${index}'.",
                    MapUtil.mapOf( "index", temporaryIndices.getNameOfExistingTmpIndex() ) );
        }

        LOG.info( "Temporary restoring backup indices ..." );
        try {
            // The regex rename maps every index name to the prefix plus the original name. For
            // example, with counter 7, index a becomes tmp_backup_restore_index_7_a.
            snapshotter.restoreSnapshotIndices( SNAPSHOTS_REPOSITORY_NAME, snapshotName, "(.+)", temporaryIndices.getPrefix() + "$1", false );
        } catch ( Exception ex ) {
            // A failed restore can leave some temporary indices behind, so they are all removed
            // before the BackupException is thrown. Deleting names that were never created is only
            // logged.
            temporaryIndices.deleteAll();
            throw new BackupException( CoreErrorCode.BACKUP_DOWNLOAD_FAILED, "Download not possible. Could not restore the content to temporary indices.", ex );
        }

        StreamingOutput result = new StreamingOutput() {
            @Override
            public void write( OutputStream outputStream ) throws IOException, WebApplicationException {
                // The mapper is borrowed from a shared pool and must be returned in finally,
                // whatever happens while streaming.
                ObjectMapper mapper = ObjectMapperPool.getInstance().take();
                BufferedWriter bw = null;

                try {
                    RestHighLevelClient osClient = oss.getClient();

                    bw = new BufferedWriter( new OutputStreamWriter( outputStream ) );
                    // Output shape: [ { "index": original name, "totalCount": n, "data": [ source
                    // documents ] }, ... ]. The objects follow the iteration order of the
                    // temporary name map, not the snapshot's index order.
                    bw.write("[");
                    bw.newLine();
                    // Counts the index objects already written, so that a comma is placed between
                    // them but not after the last one.
                    int i = 0;

                    for ( String tmpIndexName : temporaryIndices ) {
                        String indexName = temporaryIndices.getIndexName( tmpIndexName );

                        // the exact total count is needed to place the separators correctly
                        SearchRequest searchReq = new SearchRequest()
                                .indices( tmpIndexName )
                                .scroll( new TimeValue( 60000 ) )
                                .source( new SearchSourceBuilder().size( 500 ).trackTotalHits( true ).query( QueryBuilders.matchAllQuery() ) );
                        // The first page of at most 500 hits opens a scroll with a 60 second
                        // keep-alive. trackTotalHits(true) makes the total exact rather than
                        // capped.
                        SearchResponse searchResponse = osClient.search( searchReq, RequestOptions.DEFAULT );
                        long totalCount = searchResponse.getHits().getTotalHits().value;

                        bw.write("  {");
                        bw.newLine();
                        bw.write("    \"index\": \"" + indexName + "\"");
                        bw.write(",");
                        bw.newLine();
                        bw.write("    \"totalCount\": " + totalCount);
                        bw.write(",");
                        bw.newLine();
                        bw.write("    \"data\": ");
                        bw.write("[");
                        bw.newLine();

                        int rowIdx = 0;
                        // Writes the current page first and then fetches the next one. The loop
                        // ends on the first empty page. An empty index writes no rows and exits
                        // after one scroll call.
                        do {
                            for ( SearchHit hit : searchResponse.getHits().getHits() ) {
                                Map<String, Object> sourceValues = hit.getSourceAsMap();
                                bw.write("      ");
                                bw.write( mapper.writeValueAsString( sourceValues ) );

                                rowIdx++;
                                // A comma follows every row except the one whose running index
                                // reaches totalCount. With 3 hits, rows 1 and 2 get commas and row
                                // 3 does not.
                                if ( rowIdx < totalCount ) {
                                    bw.write(",");
                                    bw.newLine();
                                }

                                // Flushes the writer every 5000 rows so the content goes to the
                                // client in chunks instead of accumulating in the buffer.
                                if ( rowIdx % 5000 == 0 ) {
                                    bw.flush();
                                }
                            }

                            // Subsequent scroll calls extend the keep-alive to 600 seconds, which
                            // allows a slow client to read pages more slowly.
                            searchResponse = osClient.scroll( new SearchScrollRequest( searchResponse.getScrollId() ).scroll( new TimeValue( 600000 ) ), RequestOptions.DEFAULT );
                        } while ( searchResponse.getHits().getHits().length != 0 );
                        // Releases the scroll context using the last, empty response, which still
                        // carries the scroll id.
                        oss.releaseScrollId( searchResponse );

                        bw.newLine();
                        bw.write("    ]");
                        bw.newLine();
                        bw.write("  }");

                        i++;
                        if ( i < temporaryIndices.size() ) {
                            bw.write(",");
                            bw.newLine();
                        }
                    } // next index


                    bw.newLine();
                    bw.write("]");
                } catch ( IOException | OpenSearchException ex ) {
                    // Thrown on, so the client sees a broken download instead of a short one.
                    LOG.log( Level.SEVERE, "Failed to read the index content.", ex );
                    throw ex;
                } catch ( Exception ex ) {
                    LOG.log( Level.SEVERE, "Could not write the index content to the download stream.", ex );
                    throw new IOException( "Could not write the index content to the download stream.", ex );
                } finally {
                    if ( mapper != null ) ObjectMapperPool.getInstance().restore( mapper );
                    if ( bw != null ) {
                        try {
                            bw.close();
                        } catch ( Exception ex2 ) { }
                    }

                    // Runs after every write attempt, successful or not, so the temporary indices
                    // never outlive one streaming pass.
                    temporaryIndices.deleteAll();
                }
            } // end of write
        };

        return result;
    }


    @Override
    public GlobalConfig exportBpcConfiguration( String snapshotName ) throws BackupException, BackupConflictException, ServiceNotFoundException, OpenSearchRelatedException {
        LOG.info( "exportBpcConfiguration snapshotName=" + snapshotName );

        OpenSearchService oss = this.openSearchServiceTracker.getService();
        Snapshotter snapshotter = new Snapshotter( oss );

        BackupSnapshotInfo snapshotInfo = snapshotter.getSnapshot( SNAPSHOTS_REPOSITORY_NAME, snapshotName );
        if ( snapshotInfo == null ) throw new BackupNotFoundException( SNAPSHOTS_REPOSITORY_NAME, snapshotName );

        List<String> indices = snapshotInfo.getIndices();
        // Only a snapshot holding exactly one index whose name starts with bpc-configuration can
        // be exported. Anything else fails with a BackupConflictException before any restore.
        if ( indices.size() == 1 && indices.get( 0 ).startsWith( "bpc-configuration" ) ) {
            String bpcConfigurationIndexName = indices.get( 0 );
            TemporaryIndices temporaryIndices = new TemporaryIndices(oss, indices);

            if ( temporaryIndices.existsAtLeastOneOfThem() ) {
                throw new BackupConflictException( CoreErrorCode.BACKUP_DOWNLOAD_FAILED, "Export not possible. There is already an index with the temporary name '${index}'.",
                        MapUtil.mapOf( "index", temporaryIndices.getNameOfExistingTmpIndex() ) );
            }

            // The restored copy is looked up by the original name, and so has the same
            // prefix-plus-name form as in the download path.
            String restoredBpcConfigurationIndexName = temporaryIndices.getTmpIndexName( bpcConfigurationIndexName );

            try {
                LOG.info( "Temporary restoring backup indices ..." );
                try {
                    snapshotter.restoreSnapshotIndices( SNAPSHOTS_REPOSITORY_NAME, snapshotName, "(.+)", temporaryIndices.getPrefix() + "$1", false );
                } catch ( OpenSearchRelatedException ex ) {
                    throw new BackupException( CoreErrorCode.BACKUP_DOWNLOAD_FAILED, "Export not possible. Could not restore the content to temporary indices.", ex );
                }

                // The model version, the index info and all settings are read from the temporary
                // copy and combined into a SettingsBasedConfigImpl. The live configuration is not
                // read here.
                int modelVersion = oss.getModelVersion( restoredBpcConfigurationIndexName );
                BpcIndexInfo restoredBpcIndexInfo = oss.getBpcIndexInfoUsingIndexName( restoredBpcConfigurationIndexName );

                List<Setting> allSettings = ModuleConfigurationPersistenceHandler.readAllSettingsFromBpcConfigurationIndex( oss, restoredBpcConfigurationIndexName );
                return new SettingsBasedConfigImpl( this.moduleManagerTracker.getService(), restoredBpcIndexInfo, modelVersion, allSettings );

            } catch ( BackupException ex ) {
                throw ex;
            } catch ( Exception ex ) {
                LOG.log( Level.SEVERE, "Failed to read the settings from the temporarily restored bpc-configuration index: " + restoredBpcConfigurationIndexName, ex );
                throw new BackupException( CoreErrorCode.BACKUP_DOWNLOAD_FAILED, "Export not possible. Could not read the configuration of the snapshot.", ex );
            } finally {
                // The temporary indices are deleted on every path out of the try block, including
                // the one where the restore failed.
                temporaryIndices.deleteAll();
            }
        } else {
            throw new BackupConflictException( CoreErrorCode.BACKUP_DOWNLOAD_FAILED, "Export not possible. Only snapshots of the bpc-configuration index can be exported." );
        }
    }

    /**
     * Maps each snapshot index name to a temporary name made of an instance-wide prefix plus the
     * original name. It also remembers which temporary name was found to exist already.
     */
    private static class TemporaryIndices implements Iterable<String> {
        private final OpenSearchService oss;
        /**
         * The map is a HashMap, so iteration over the temporary names has no defined order.
         */
        private final Map<String, String> tmpIndexNames; // key=indexName, value=tmpIndexName
        private final String prefix;
        private String existingIndexName;

        /**
         * Shared by all instances and only touched inside the synchronized static
         * getNextPrefixCounter. Concurrent downloads or exports within one JVM therefore get
         * distinct prefixes.
         */
        private static long prefixCounter = 0;

        TemporaryIndices( OpenSearchService oss, List<String> indices ) {
            this.oss = oss;
            this.prefix = "tmp_backup_restore_index_" + getNextPrefixCounter() + "_";
            this.tmpIndexNames = createTmpIndexNames( indices );
        }

        private synchronized static long getNextPrefixCounter() {
            // Starts at 0, so the first prefix uses 1. At Long.MAX_VALUE the counter resets to 0
            // and the next value handed out is 1 again.
            if ( prefixCounter == Long.MAX_VALUE ) prefixCounter = 0;
            return ++prefixCounter;
        }

        String getPrefix() {
            return this.prefix;
        }

        private String createTmpIndexName( String indexName ) {
            return this.prefix + indexName;
        }

        private Map<String, String> createTmpIndexNames( List<String> indices ) {
            Map<String, String> result = new HashMap<>();

            // A null index list yields an empty map. Iteration, existsAtLeastOneOfThem and
            // deleteAll then do nothing.
            if ( indices != null ) {
                for ( String index : indices ) {
                    result.put( index, createTmpIndexName( index ) );
                }
            }

            return result;
        }

        @NotNull
        @Override
        public Iterator<String> iterator() {
            return this.tmpIndexNames.values().iterator();
        }

        int size() {
            return this.tmpIndexNames.size();
        }

        String getTmpIndexName( String indexName ) {
            return this.tmpIndexNames.get( indexName );
        }

        /**
         * Reverse lookup by linear scan over the map. It returns null when the name is not one of
         * this instance's temporary names.
         */
        String getIndexName( String temporaryIndexName ) {
            for ( Map.Entry<String, String> indexAndTmpIndexNames : this.tmpIndexNames.entrySet() ) {
                String indexName = indexAndTmpIndexNames.getKey();
                String tmpIndexName = indexAndTmpIndexNames.getValue();

                if ( tmpIndexName.equals( temporaryIndexName ) ) return indexName;
            }

            return null;
        }

        /**
         * Stops at the first temporary name that already exists and stores it for the conflict
         * message. Until that happens, getNameOfExistingTmpIndex returns null.
         */
        boolean existsAtLeastOneOfThem() throws OpenSearchRelatedException {
            LOG.info( "existsAtLeastOneOfThem" );

            for ( String tmpIndexName : this.tmpIndexNames.values() ) {
                if ( this.oss.existsIndex( tmpIndexName ) ) {
                    this.existingIndexName = tmpIndexName;
                    return true;
                }
            }

            return false;
        }

        String getNameOfExistingTmpIndex() {
            return this.existingIndexName;
        }

        /**
         * Tries every temporary name on its own. Each failure, even an Error, is caught and
         * logged, so one failed delete never stops the others or escapes to the caller.
         */
        void deleteAll() {
            LOG.info( "deleteAll" );

            for ( String tmpIndexName : this.tmpIndexNames.values() ) {
                try {
                    oss.deleteIndex( tmpIndexName );
                } catch ( Throwable ex ) {
                    LOG.log( Level.SEVERE, "Failed to delete the temporary index: " + tmpIndexName, ex );
                }
            }

        }
    }



    /**
     * Inner class, so it reaches the enclosing manager's OpenSearch tracker. On each
     * backupRepository setting update it registers the repository again with the new definition;
     * any failure, including a missing OpenSearch service, is logged and not propagated.
     */
    private class BackupRepositoryUpdatedEventHandler extends AbstractSettingUpdatedEventHandler {
        @Override
        public void processSetting( Setting backupRepositorySetting ) {
            LOG.info( getClass().getSimpleName() + ".processSetting backupRepositorySetting=..." );

            try {
                OpenSearchService oss = BackupManagerImpl.this.openSearchServiceTracker.getService();
                Snapshotter snapshotter = new Snapshotter( oss );
                Map<String, Object> backupRepositoryDefinition = backupRepositorySetting.getSettingValue().asMap();
                snapshotter.createBackupRepository( BackupManagerImpl.SNAPSHOTS_REPOSITORY_NAME, backupRepositoryDefinition );
            } catch ( Exception ex ) {
                LOG.log( Level.SEVERE, getClass().getSimpleName() + ": Failed to register the backup repository in OpenSearch.", ex );
            }
        }
    }

}
