/*
 * Reads percolator documents from an index and, after data was replicated, tells client sessions
 * which written documents match them. The bulk-response variant works in four steps. It collects
 * the ids of successful items aimed at the index, by name or by alias. It builds a
 * PercolatorsProcessorImpl with the index's valid percolators and has it keep and process those
 * ids. It then hands the processor to the other variant, which sends one websocket message per
 * matched percolator through the ClientSessionManager that the service tracker finds. The tracker
 * is opened in the constructor and closed by shutdownService.
 */
package de.solnotor.bpc.core.percolators;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.Percolator;
import de.solnotor.bpc.api.PercolatorsManager;
import de.solnotor.bpc.api.PercolatorsProcessor;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcQueryBuilder;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.util.MapUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.opensearch.action.bulk.BulkItemResponse;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.osgi.framework.BundleContext;

/**
 * Percolators are documents of an index with a query in _percolator_query and the roles to tell
 * in "roles"; matches are sent to the sessions of those roles by websocket, topic "percolator".
 */
public class PercolatorsManagerImpl implements PercolatorsManager, BpcService {

    private static final Logger LOG = Logger.getLogger(PercolatorsManagerImpl.class.getName());

    public static final String TOPIC = "percolator";

    private final BundleContext bundleContext;

    private final BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker;

    public PercolatorsManagerImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        this.clientSessionManagerTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class);
    }

    @Override
    public Set<Percolator> getAllValidPercolatorsFromIndex(OpenSearchService oss, String index) throws OpenSearchRelatedException {
        Set<Percolator> result = new HashSet<>();
        try {
            if (!oss.existsIndex(index)) {
                return result;
            }
            // Only hits that carry the percolator query field are read, and at most 10000 of them,
            // so further percolators in a larger index are not returned.
            SearchSourceBuilder source = new SearchSourceBuilder().size(10000)
                    .query(QueryBuilders.existsQuery(BpcQueryBuilder.PERCOLATOR_QUERY_FIELD));
            for (SearchHit hit : oss.getClient().search(new SearchRequest(index).source(source), RequestOptions.DEFAULT).getHits()) {
                Map<String, Object> document = hit.getSourceAsMap();
                Object query = document.get(BpcQueryBuilder.PERCOLATOR_QUERY_FIELD);
                Object roles = document.get("roles");
                // A document whose query is not an object or whose roles are not an array is
                // skipped, so one malformed percolator does not fail the whole lookup.
                if (query instanceof Map && roles instanceof Collection) {
                    result.add(new Percolator(hit.getId(), (Map<String, Object>) query, (Collection<String>) roles));
                }
            }
        } catch (IOException | RuntimeException ex) {
            // I/O and runtime failures of the client both reach the caller as
            // OpenSearchRelatedException.
            throw new OpenSearchRelatedException(ex);
        }
        return result;
    }

    @Override
    public void informClientsAboutReplicatedData(OpenSearchService oss, String index, PercolatorsProcessor percolatorsProcessor) {
        // A null processor means nothing was processed, so nothing is sent.
        if (percolatorsProcessor == null) {
            return;
        }
        for (Map.Entry<Percolator, Set<String>> match : percolatorsProcessor.getMatchedIDs().entrySet()) {
            try {
                // Example: percolator "p1" matching ids a and b in index "orders" sends {index:
                // orders, percolator: p1, ids: [a, b], deleted: false} to the sessions of p1's
                // roles.
                clientSessionManagerTracker.getService().sendToUserRolesByWebsocketAsync(new HashSet<>(match.getKey().getRoles()), TOPIC,
                        MapUtil.mapOf("index", index, "percolator", match.getKey().getId(), "ids", List.copyOf(match.getValue()),
                                "deleted", percolatorsProcessor.isForDeleted()));
            } catch (ServiceNotFoundException ex) {
                // A missing ClientSessionManager is logged once per matched percolator and the
                // loop goes on, so the replication that called this does not fail.
                LOG.log(Level.WARNING, "Cannot inform the clients without the ClientSessionManager", ex);
            }
        }
    }

    @Override
    public void informClientsAboutReplicatedData(OpenSearchService oss, String index, BulkResponse bulkResponse) throws OpenSearchRelatedException {
        Set<String> ids = new HashSet<>();
        for (BulkItemResponse item : bulkResponse.getItems()) {
            // The item's index is compared both as written and as mapped back by
            // aliasFromBpcIndexName, so writes to the concrete index behind the alias count for
            // it; failed items are left out.
            if (!item.isFailed() && (index.equals(item.getIndex()) || index.equals(oss.aliasFromBpcIndexName(item.getIndex())))) {
                ids.add(item.getId());
            }
        }
        // Returning here skips loading the percolators when no write touched this index.
        if (ids.isEmpty()) {
            return;
        }
        // Failures while loading percolators or processing propagate to the caller; only the
        // sending step swallows errors.
        PercolatorsProcessor percolatorsProcessor = new PercolatorsProcessorImpl(oss, index, getAllValidPercolatorsFromIndex(oss, index));
        percolatorsProcessor.keepDatabaseIDs(ids);
        percolatorsProcessor.process();
        informClientsAboutReplicatedData(oss, index, percolatorsProcessor);
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        // Closes the tracker opened in the constructor.
        clientSessionManagerTracker.close();
    }
}
