/*
 * Stores, reads back and removes one timestamp per job in the metadata of the target index through
 * OpenSearchService, under a key fixed at construction from the job id. Reading turns the stored
 * ISO text back into a Timestamp or gives null when nothing is stored, and deleting is skipped
 * when the index does not exist.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.sql.Timestamp;
import java.time.Instant;

/**
 * Keeps a job's restart timestamp in the _meta of its target index, under
 * "lastUpdateTimestampOnRestart_<job id>", as an ISO instant with its nanoseconds.
 */
public class LastUpdateTimestampOnRestartHandler {

    private final String key;
    private final OpenSearchService oss;
    private final String index;

    public LastUpdateTimestampOnRestartHandler(String jobId, OpenSearchService oss, String index) {
        this.key = "lastUpdateTimestampOnRestart_" + jobId;
        this.oss = oss;
        this.index = index;
    }

    public Timestamp readFromIndex() {
        Object value = oss.getMetaDataValue(index, key);
        // Instant.parse reads exactly the text saveToIndex writes, so the nanoseconds kept by
        // toInstant survive the round trip.
        return value == null ? null : Timestamp.from(Instant.parse(value.toString()));
    }

    public void saveToIndex(Timestamp timestamp) throws OpenSearchRelatedException {
        // The timestamp must not be null; Instant.toString writes the fraction in groups of three
        // digits, e.g. nanos 123456789 stay as .123456789 while 500 ms become .500.
        oss.setMetaDataValue(index, key, timestamp.toInstant().toString());
    }

    public void deleteFromIndex() throws OpenSearchRelatedException {
        // Without this check removing a value from a missing index would be attempted; with it,
        // deleting for an absent index does nothing.
        if (oss.existsIndex(index)) {
            oss.removeMetaDataValue(index, key);
        }
    }
}
