package de.solnotor.bpc.api;

import java.util.Set;

/**
 * A backup job as it is listed.
 */
public interface BackupJobInfo {

    String getIdentifier();

    Set<String> getIndicesToBackup();

    String getCronExpression();

    boolean isScheduled();

    /** When its latest backup started; 0 for none yet. */
    long getTimestampOfLatestBackup();
}
