package de.solnotor.bpc.core.backup;

import de.solnotor.bpc.api.backup.BackupSnapshotInfo;

import java.util.List;

public class BackupSnapshotInfoImpl implements BackupSnapshotInfo {

    private final String name;
    private final List<String> indices;
    private final String state;
    private final long startTimeInMillis;
    private final long endTimeInMillis;

    public BackupSnapshotInfoImpl(String name, List<String> indices, String state, long startTimeInMillis, long endTimeInMillis) {
        this.name = name;
        this.indices = indices;
        this.state = state;
        this.startTimeInMillis = startTimeInMillis;
        this.endTimeInMillis = endTimeInMillis;
    }

    @Override
    public String getName() { return name; }

    @Override
    public List<String> getIndices() { return indices; }

    @Override
    public String getState() { return state; }

    @Override
    public long getStartTimeInMillis() { return startTimeInMillis; }

    @Override
    public long getEndTimeInMillis() { return endTimeInMillis; }
}
