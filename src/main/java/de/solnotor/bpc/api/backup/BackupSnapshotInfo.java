package de.solnotor.bpc.api.backup;

import java.util.List;

/**
 * A backup: an OpenSearch snapshot of indices.
 */
public interface BackupSnapshotInfo {

    String getName();

    List<String> getIndices();

    long getStartTimeInMillis();
}
