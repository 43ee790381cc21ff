/*
 * Immutable snapshot summary holding the name, the indices and the start time in epoch
 * milliseconds; Snapshotter.toInfo builds it from OpenSearch's SnapshotInfo.
 */
package de.solnotor.bpc.core.backup;

import de.solnotor.bpc.api.backup.BackupSnapshotInfo;

import java.util.List;

public class BackupSnapshotInfoImpl implements BackupSnapshotInfo {

    private final String name;
    private final List<String> indices;
    private final long startTimeInMillis;

    public BackupSnapshotInfoImpl(String name, List<String> indices, long startTimeInMillis) {
        this.name = name;
        // The list is stored and returned as given, without a copy; Snapshotter passes in a fresh
        // list.
        this.indices = indices;
        this.startTimeInMillis = startTimeInMillis;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<String> getIndices() {
        return indices;
    }

    @Override
    public long getStartTimeInMillis() {
        return startTimeInMillis;
    }
}
