package de.solnotor.bpc.core.replicator.tailsync;

import java.util.Date;

/**
 * A record as the tail sync compares it: its document id, last update and, when read from the
 * database, its key values.
 */
public class RecordData {

    private final String recordId;
    private final Date lastUpdateDate;
    private final Object[] keyValues;

    public RecordData(String recordId, Date lastUpdateDate, Object[] keyValues) {
        this.recordId = recordId;
        this.lastUpdateDate = lastUpdateDate;
        this.keyValues = keyValues;
    }

    public String getRecordId() {
        return recordId;
    }

    public Date getLastUpdateDate() {
        return lastUpdateDate;
    }

    public Object[] getKeyValues() {
        return keyValues;
    }
}
