package de.solnotor.bpc.api;

/**
 * A backup job as it is listed.
 */
public interface BackupJobInfo {

    String getIdentifier();

    boolean isScheduled();
}
