/*
 * Collects document ids to check, up to a limit, then runs every percolator's query on the index
 * restricted to those ids and records which ids each percolator matched. The limit is checked only
 * while ids are added, so setMaxNumberOfProcessableDatabaseIDs must come before the keep calls.
 * Next comes process or processForDeleted, and then getMatchedIDs and isForDeleted. Kept ids,
 * matches and the deleted flag all accumulate on the instance across calls.
 */
package de.solnotor.bpc.core.percolators;

import de.solnotor.bpc.api.Percolator;
import de.solnotor.bpc.api.PercolatorsProcessor;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.util.JsonUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.opensearch.action.DocWriteRequest;
import org.opensearch.action.bulk.BulkItemResponse;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;

/**
 * Runs each percolator's query on the index, restricted to the kept ids.
 */
public class PercolatorsProcessorImpl implements PercolatorsProcessor {

    private final OpenSearchService oss;
    private final String index;
    private final Set<Percolator> percolators;
    /**
     * Keeps insertion order and drops duplicates; its size is what the limit is compared with.
     */
    private final Set<String> ids = new LinkedHashSet<>();
    /**
     * Only percolators with at least one match get an entry.
     */
    private final Map<Percolator, Set<String>> matchedIDs = new HashMap<>();
    /**
     * The default means no limit.
     */
    private long maxNumberOfProcessableDatabaseIDs = Long.MAX_VALUE;
    private boolean forDeleted;

    public PercolatorsProcessorImpl(OpenSearchService oss, String index, Set<Percolator> percolators) {
        this.oss = oss;
        this.index = index;
        this.percolators = percolators;
    }

    @Override
    public void setMaxNumberOfProcessableDatabaseIDs(long maxNumberOfProcessableDatabaseIDs) {
        this.maxNumberOfProcessableDatabaseIDs = maxNumberOfProcessableDatabaseIDs;
    }

    @Override
    public void keepDatabaseIDs(Set<String> databaseIDs) {
        for (String id : databaseIDs) {
            // Ids beyond the limit are dropped, not queued: with a limit of 2 and ids a, b, c,
            // only a and b are kept.
            if (ids.size() < maxNumberOfProcessableDatabaseIDs) {
                ids.add(id);
            }
        }
    }

    @Override
    public void keepDatabaseIDsFromBulkResponse(BulkResponse bulkResponse) {
        Set<String> written = new LinkedHashSet<>();
        for (BulkItemResponse item : bulkResponse.getItems()) {
            // Failed items and deletions are left out, since a deleted document would not be found
            // by the ids search in process.
            if (!item.isFailed() && item.getOpType() != DocWriteRequest.OpType.DELETE) {
                written.add(item.getId());
            }
        }
        keepDatabaseIDs(written);
    }

    @Override
    public void keepDeletedDatabaseIDs(Set<String> deletedDatabaseIDs) {
        // The flag is what informClientsAboutReplicatedData sends as "deleted"; it is never reset.
        forDeleted = true;
        keepDatabaseIDs(deletedDatabaseIDs);
    }

    @Override
    public void process() throws OpenSearchRelatedException {
        // With no ids or no percolators there is no refresh and no search, and matchedIDs stays as
        // it was.
        if (ids.isEmpty() || percolators.isEmpty()) {
            return;
        }
        // the documents just written become searchable
        oss.refreshIndices(index);
        try {
            for (Percolator percolator : percolators) {
                // The size equals the number of ids, so every kept id can come back as a hit. The
                // source is not fetched because only ids are used. Both clauses are filters, and
                // the percolator's query map is serialized to JSON and wrapped.
                SearchSourceBuilder source = new SearchSourceBuilder().size(ids.size()).fetchSource(false)
                        .query(QueryBuilders.boolQuery().filter(QueryBuilders.idsQuery().addIds(ids.toArray(new String[0])))
                                .filter(QueryBuilders.wrapperQuery(JsonUtil.getInstance().convertPojoToJsonString(percolator.getQuery()))));
                Set<String> matched = new LinkedHashSet<>();
                for (SearchHit hit : oss.getClient().search(new SearchRequest(index).source(source), RequestOptions.DEFAULT).getHits()) {
                    matched.add(hit.getId());
                }
                if (!matched.isEmpty()) {
                    // Calling process again replaces a percolator's earlier entry rather than
                    // merging it.
                    matchedIDs.put(percolator, matched);
                }
            }
        } catch (IOException | RuntimeException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    public void processForDeleted() throws OpenSearchRelatedException {
        // The flag is set before processing and stays true afterwards.
        forDeleted = true;
        process();
    }

    @Override
    public Map<Percolator, Set<String>> getMatchedIDs() {
        // Callers get the processor's own map, which process fills in place.
        return matchedIDs;
    }

    @Override
    public boolean isForDeleted() {
        return forDeleted;
    }
}
