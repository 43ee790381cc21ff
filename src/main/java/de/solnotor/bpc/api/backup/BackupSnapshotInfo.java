package de.solnotor.bpc.api.backup;

import java.util.List;

/**
 * A backup: an OpenSearch snapshot of indices.
 */
public interface BackupSnapshotInfo {

    String getName();

    List<String> getIndices();

    /** SUCCESS, PARTIAL, FAILED or IN_PROGRESS. */
    String getState();

    long getStartTimeInMillis();

    long getEndTimeInMillis();
}
