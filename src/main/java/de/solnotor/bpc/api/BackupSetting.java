package de.solnotor.bpc.api;

import java.util.Set;

/**
 * What a backup job backs up and when: a Quartz cron expression, or none for a job that runs only
 * when asked.
 */
public interface BackupSetting {

    Set<String> getIndicesToBackup();

    /** The sorted index names joined by ':', the same for the same indices. */
    String getIndicesToBackupNamesAsKey();

    String getCronExpression();
}
