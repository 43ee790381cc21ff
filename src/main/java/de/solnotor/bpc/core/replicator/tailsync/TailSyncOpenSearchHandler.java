/*
 * Serves the index side of a tail sync through the OpenSearch client. getRecordData lists the
 * documents of one time block with their last update, paging through every hit with a scroll.
 * deleteDocumentsOlderThan removes documents by a range query. Both treat the last update field as
 * epoch milliseconds, and getRecordData returns what it read together with any error instead of
 * throwing.
 */
package de.solnotor.bpc.core.replicator.tailsync;

import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Logger;

import org.opensearch.OpenSearchException;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.search.SearchScrollRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.index.reindex.DeleteByQueryRequest;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;

/**
 * The index side of a tail sync run: the document ids and last updates of a block, and the removal
 * of documents older than a date.
 */
public class TailSyncOpenSearchHandler {

    private static final Logger LOG = Logger.getLogger(TailSyncOpenSearchHandler.class.getName());

    private final OpenSearchService oss;
    private final String index;
    private final String jobId;

    public TailSyncOpenSearchHandler(OpenSearchService oss, String index, String jobId) {
        this.oss = oss;
        this.index = index;
        this.jobId = jobId;
    }

    public void deleteDocumentsOlderThan(String lastUpdateField, Timestamp timestamp) throws OpenSearchRelatedException {
        LOG.info(jobId + ": Deleting the documents of " + index + " older than " + timestamp);
        try {
            // Refresh is set so later searches no longer see the deleted documents; the bound is
            // strictly below the timestamp's millis, so a document exactly at it stays.
            oss.getClient().deleteByQuery(new DeleteByQueryRequest(index).setRefresh(true)
                    .setQuery(QueryBuilders.rangeQuery(lastUpdateField).lt(timestamp.getTime()).format("epoch_millis")), RequestOptions.DEFAULT);
        } catch (IOException | OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    /** The documents whose last update lies after lowerLimit and up to upperLimit, by document id. */
    public GetDataResult getRecordData(String[] idColumns, String lastUpdateField, Timestamp lowerLimit, Timestamp upperLimit) {
        HashMap<String, RecordData> data = new HashMap<>();
        try {
            // Refreshed first so documents indexed just before are visible to this search.
            oss.refreshIndices(index);
            // Only ids and the last update doc value are fetched, no source, 1000 hits per page.
            // The gt/lte bounds match the database query's > and <=, but only at millisecond
            // precision.
            SearchSourceBuilder source = new SearchSourceBuilder().size(1000).fetchSource(false).docValueField(lastUpdateField, "epoch_millis")
                    .query(QueryBuilders.rangeQuery(lastUpdateField).gt(lowerLimit.getTime()).lte(upperLimit.getTime()).format("epoch_millis"));
            SearchResponse response = oss.getClient().search(new SearchRequest(index).source(source).scroll(TimeValue.timeValueMinutes(1)), RequestOptions.DEFAULT);
            try {
                while (response.getHits().getHits().length > 0) {
                    for (SearchHit hit : response.getHits().getHits()) {
                        Object lastUpdate = hit.field(lastUpdateField).getValue();
                        // The doc value, requested as epoch_millis, is parsed from its string form
                        // into a Date; key values stay null for records read from the index.
                        data.put(hit.getId(), new RecordData(hit.getId(), new Date(Long.parseLong(lastUpdate.toString())), null));
                    }
                    // Each scroll call returns the next page and keeps the scroll alive one more
                    // minute; the loop ends at the first empty page.
                    response = oss.getClient().scroll(new SearchScrollRequest(response.getScrollId()).scroll(TimeValue.timeValueMinutes(1)), RequestOptions.DEFAULT);
                }
            } finally {
                // Releases the latest scroll id even when paging fails midway.
                oss.releaseScrollId(response);
            }
            return new GetDataResult(data, null);
        } catch (IOException | OpenSearchRelatedException | RuntimeException ex) {
            // Any failure is wrapped in a new OpenSearchRelatedException and returned with the
            // hits gathered so far.
            return new GetDataResult(data, new OpenSearchRelatedException(ex));
        }
    }

    /** Nothing is held between calls; each scroll is released when its block is read. */
    public void destroy() {
    }
}
