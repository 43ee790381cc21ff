/*
 * Immutable result of a backup restore: the backup name and, for a one-index restore, the source
 * index and the name it was restored to.
 */
package de.solnotor.bpc.core.backup;

import de.solnotor.bpc.api.backup.BackupRestoredInfo;

public class BackupRestoredInfoImpl implements BackupRestoredInfo {

    private final String backupName;
    private final String restoredFromIndex;
    private final String restoredToIndex;

    /** All indices of the backup, under their own names. */
    public BackupRestoredInfoImpl(String backupName) {
        this(backupName, null, null);
    }

    /**
     * Pass both index names for a one-index restore; the one-argument form leaves both of them
     * null.
     */
    public BackupRestoredInfoImpl(String backupName, String restoredFromIndex, String restoredToIndex) {
        this.backupName = backupName;
        this.restoredFromIndex = restoredFromIndex;
        this.restoredToIndex = restoredToIndex;
    }

    @Override
    public String getBackupName() {
        return backupName;
    }

    @Override
    public String getRestoredFromIndex() {
        return restoredFromIndex;
    }

    @Override
    public String getRestoredToIndex() {
        return restoredToIndex;
    }
}
