/*
 * Declares the back end's backup service, which manages named backup jobs and works with the
 * snapshots in the backup repository. Job methods address jobs by identifier and declare no
 * checked exceptions. Snapshot methods declare checked exceptions for a missing service,
 * repository or snapshot, for a conflict, or for an OpenSearch failure.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.api.backup.BackupActivatedInfo;
import de.solnotor.bpc.api.backup.BackupRestoredInfo;
import de.solnotor.bpc.api.backup.BackupSnapshotInfo;
import de.solnotor.bpc.api.backup.exception.BackupConflictException;
import de.solnotor.bpc.api.backup.exception.BackupException;
import de.solnotor.bpc.api.backup.exception.BackupNotFoundException;
import de.solnotor.bpc.api.backup.exception.BackupRepositoryNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.response.GlobalConfig;

import javax.ws.rs.core.StreamingOutput;
import java.util.List;
import java.util.Set;

/**
 * Backups of indices as OpenSearch snapshots, and the jobs that make them.
 */
public interface BackupManager extends BpcService {

    /**
     * Each entry carries only a job's identifier and whether it is scheduled, as BackupJobInfo
     * defines.
     */
    List<BackupJobInfo> getBackupJobs();

    int getNumberOfScheduledBackupJobs();

    /**
     * A Set, so an identifier appears at most once.
     */
    Set<String> getIdentifiersOfScheduledBackupJobs();

    Set<String> getIdentifiersOfBackupJobs();

    /** Schedules the job, replacing one of the same identifier. */
    void scheduleBackupJobWithSettings(String backupJobIdentifier, BackupSetting backupSetting);

    void stopBackupJob(String backupJobIdentifier);

    /**
     * Takes a prefix rather than a full identifier, so one call can address several jobs.
     */
    void stopBackupJobsWithPrefix(String backupJobIdentifierPrefix);

    void deleteBackupJob(String backupJobIdentifier);

    /**
     * ServiceNotFoundException is the exception BpcServicesTracker.getService throws when no
     * service of the tracked type is registered.
     */
    List<BackupSnapshotInfo> getAllBackups() throws ServiceNotFoundException, BackupRepositoryNotFoundException, OpenSearchRelatedException;

    BackupSnapshotInfo getBackupInfo(String snapshotName) throws BackupRepositoryNotFoundException, BackupNotFoundException, ServiceNotFoundException, OpenSearchRelatedException;

    /**
     * The caller chooses both the snapshot name and the index names.
     */
    BackupSnapshotInfo createBackup(String snapshotName, Set<String> indicesToBackup) throws BackupException, ServiceNotFoundException, OpenSearchRelatedException;

    /**
     * Unlike createBackup, only the job identifier is given, so the name and the indices are not
     * passed by the caller.
     */
    BackupSnapshotInfo createBackupUsingBackupJob(String backupJobIdentifier) throws BackupException, ServiceNotFoundException, OpenSearchRelatedException;

    BackupSnapshotInfo deleteBackup(String snapshotName) throws BackupRepositoryNotFoundException, BackupNotFoundException, ServiceNotFoundException, OpenSearchRelatedException;

    /** Replaces the live indices with those of the backup. */
    BackupActivatedInfo activateBackup(String snapshotName) throws BackupNotFoundException, BackupConflictException, BackupException, ServiceNotFoundException, OpenSearchRelatedException;

    /** Restores beside the live indices: one index under the given name, several under their own. */
    BackupRestoredInfo restoreBackup(String snapshotName, String givenIndexName) throws BackupNotFoundException, BackupConflictException, BackupException, ServiceNotFoundException, OpenSearchRelatedException;

    /**
     * Returns a StreamingOutput, whose content the JAX-RS runtime writes to the response stream
     * when it sends the entity.
     */
    StreamingOutput downloadSnapshotContent(String snapshotName) throws BackupNotFoundException, BackupConflictException, BackupException, ServiceNotFoundException, OpenSearchRelatedException;

    GlobalConfig exportBpcConfiguration(String snapshotName) throws BackupException, BackupConflictException, ServiceNotFoundException, OpenSearchRelatedException;
}
