package de.solnotor.bpc.api;

import de.solnotor.bpc.api.backup.BackupSnapshotInfo;
import de.solnotor.bpc.api.backup.exception.BackupException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

/**
 * Backups of indices as OpenSearch snapshots.
 */
public interface BackupManager extends BpcService {

    BackupSnapshotInfo createBackupUsingBackupJob(String backupJobId) throws BackupException, ServiceNotFoundException, OpenSearchRelatedException;
}
