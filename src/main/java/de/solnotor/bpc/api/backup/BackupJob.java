package de.solnotor.bpc.api.backup;

import de.solnotor.bpc.api.BackupJobInfo;
import de.solnotor.bpc.api.BackupSetting;

/**
 * A backup job: its settings and the name of its next snapshot.
 */
public interface BackupJob extends BackupJobInfo {

    BackupSetting getBackupSetting();

    String getNewSnapshotName();

    void setTimestampOfLatestBackup(long timestampInMillis);
}
