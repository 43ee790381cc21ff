package de.solnotor.bpc.core.replicator.tailsync;

import java.util.HashMap;

/**
 * The records of a block by document id, or the error that stopped reading them.
 */
public class GetDataResult {

    private final HashMap<String, RecordData> data;
    private final Throwable throwable;

    public GetDataResult(HashMap<String, RecordData> data, Throwable throwable) {
        this.data = data;
        this.throwable = throwable;
    }

    public HashMap<String, RecordData> getData() {
        return data;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
