package de.solnotor.bpc.api.backup;

/**
 * A backup restored beside the live indices; one index names where it went.
 */
public interface BackupRestoredInfo {

    String getBackupName();

    String getRestoredFromIndex();

    String getRestoredToIndex();
}
