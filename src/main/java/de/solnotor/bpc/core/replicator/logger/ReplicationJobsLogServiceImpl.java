/*
 * Writes each run's log data as one document into the bpc-replication-log index. log fetches the
 * OpenSearch service through a tracker on every call and makes sure the index exists before
 * indexing. It turns any service lookup, I/O or OpenSearch failure into one
 * OpenSearchRelatedException. close stops the trackers held by this instance.
 */
package de.solnotor.bpc.core.replicator.logger;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.MapUtil;

import java.io.IOException;

import org.opensearch.OpenSearchException;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.client.RequestOptions;
import org.osgi.framework.BundleContext;

/**
 * Writes each run's log data as a document into the index behind alias bpc-replication-log,
 * created on first use.
 */
public class ReplicationJobsLogServiceImpl implements ReplicationJobsLogService {

    public static final String INDEX = "bpc-replication-log";

    private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;

    public ReplicationJobsLogServiceImpl(BundleContext bundleContext) {
        this.openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
    }

    @Override
    public void log(ReplicationJobLogData replicationJobLogData) throws OpenSearchRelatedException {
        try {
            OpenSearchService oss = openSearchServiceTracker.getService();
            // Runs before each write; the creation step is handed to prepareUsing as a callback,
            // so the index state decides whether it runs, using the service's default creation
            // settings.
            oss.getIndexState(INDEX).prepareUsing(oss2 -> oss2.createIndex(INDEX, oss2.getDefaultIndexCreationSettings(), null));
            oss.getClient().index(new IndexRequest(INDEX).source(replicationJobLogData.toMap()), RequestOptions.DEFAULT);
        } catch (ServiceNotFoundException | ModuleNotFoundException | IOException | OpenSearchException ex) {
            // Only the cause's message is passed on, filling the ${error} placeholder of the text;
            // the exception object itself is not handed to the constructor.
            throw new OpenSearchRelatedException(CoreErrorCode.REPLICATION_JOBS_LOGGING_FAILED, "The replication job log data was not written: ${error}", MapUtil.mapOf("error", ex.getMessage()));
        }
    }

    public void close() {
        BpcServicesTracker.stopAll(this);
    }
}
