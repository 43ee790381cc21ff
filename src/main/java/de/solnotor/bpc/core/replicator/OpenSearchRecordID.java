package de.solnotor.bpc.core.replicator;

import java.util.Collection;
import java.util.stream.Collectors;

/**
 * The document id of a record: its key values in key order, joined by "_".
 */
public final class OpenSearchRecordID {

    private OpenSearchRecordID() {
    }

    public static String create(Collection<?> keyValues) {
        return keyValues.stream().map(String::valueOf).collect(Collectors.joining("_"));
    }
}
