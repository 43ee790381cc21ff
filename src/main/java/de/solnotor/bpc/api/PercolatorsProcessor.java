package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.OpenSearchRelatedException;

import java.util.Map;
import java.util.Set;

import org.opensearch.action.bulk.BulkResponse;

/**
 * Runs the percolators of an index against the ids of written or deleted documents.
 */
public interface PercolatorsProcessor {

    void setMaxNumberOfProcessableDatabaseIDs(long maxNumberOfProcessableDatabaseIDs);

    void keepDatabaseIDs(Set<String> databaseIDs);

    /** The ids of the documents the bulk request wrote. */
    void keepDatabaseIDsFromBulkResponse(BulkResponse bulkResponse);

    void keepDeletedDatabaseIDs(Set<String> deletedDatabaseIDs);

    /** Matches the written documents; they must exist. */
    void process() throws OpenSearchRelatedException;

    /** Matches the documents to be deleted; call it before they are deleted. */
    void processForDeleted() throws OpenSearchRelatedException;

    /** The ids each percolator matched, and whether they were deleted. */
    Map<Percolator, Set<String>> getMatchedIDs();

    boolean isForDeleted();
}
