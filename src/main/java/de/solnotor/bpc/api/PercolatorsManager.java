package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.util.Set;

import org.opensearch.action.bulk.BulkResponse;

/**
 * Reads the percolators of an index and tells the clients about the documents they matched.
 */
public interface PercolatorsManager {

    Set<Percolator> getAllValidPercolatorsFromIndex(OpenSearchService oss, String index) throws OpenSearchRelatedException;

    void informClientsAboutReplicatedData(OpenSearchService oss, String index, PercolatorsProcessor percolatorsProcessor);

    /** Only the items of the bulk response that went to the index are taken. */
    void informClientsAboutReplicatedData(OpenSearchService oss, String index, BulkResponse bulkResponse) throws OpenSearchRelatedException;
}
