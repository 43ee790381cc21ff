package de.solnotor.bpc.api.backup;

/**
 * A backup: an OpenSearch snapshot.
 */
public interface BackupSnapshotInfo {

    String getName();
}
