/*
 * Stores, reads, lists and deletes data lock items as JSON documents in one OpenSearch index,
 * keyed by the caller's item id. The REST client is looked up through the OpenSearch service
 * tracker inside every operation, not when the object is built. Every operation maps an
 * IOException to OpenSearchRelatedException and an OpenSearch 404 to DATA_LOCK_INDEX_NOT_FOUND.
 * Any other OpenSearch status is logged at SEVERE and rethrown wrapped, except mapping errors in
 * updateItem. getItem and deleteItem also report an absent id as DATA_LOCK_ITEM_NOT_FOUND.
 */
package de.solnotor.bpc.core.datalock;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.MapUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.opensearch.OpenSearchException;
import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.delete.DeleteResponse;
import org.opensearch.action.get.GetRequest;
import org.opensearch.action.get.GetResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.core.rest.RestStatus;
import org.opensearch.index.mapper.MapperParsingException;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.osgi.framework.BundleContext;

public class DataLockServiceImpl implements DataLockService, BpcService {

    private static final Logger LOG = Logger.getLogger(DataLockServiceImpl.class.getName());

    /**
     * All items share this single index, so the item id alone identifies a document.
     */
    private static final String INDEX_NAME = "bpc-datalock";

    private final BundleContext bundleContext;
    private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;

    public DataLockServiceImpl(BundleContext bundleContext) {
        LOG.info("DataLockServiceImpl bundleContext=" + bundleContext);
        this.bundleContext = bundleContext;

        // Only the tracker is created here; the OpenSearch service behind it is resolved by
        // getService() on each call, so it may be registered later than this constructor runs.
        openSearchServiceTracker = new BpcServicesTracker<>(this.bundleContext, OpenSearchService.class);
    }

    @Override
    public BundleContext getBundleContext() {
        return this.bundleContext;
    }

    @Override
    public void shutdownService() {
        LOG.info("shutdownService");

        // Passes this instance to the tracker utility rather than stopping
        // openSearchServiceTracker directly.
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public SearchResponse getAllItems(Integer start, Integer limit) throws ServiceNotFoundException, OpenSearchRelatedException, SystemException {
        LOG.info("getAllItems start=" + start + ", limit=" + limit);

        try {
            RestHighLevelClient osClient = openSearchServiceTracker.getService().getClient();
            // No query is set, so all documents match and only paging applies: start=20, limit=10
            // yields hits 21 to 30. start and limit must be non-null, because from(int) and
            // size(int) unbox them and a null would throw NullPointerException.
            SearchRequest searchRequest = new SearchRequest().indices(INDEX_NAME).source(new SearchSourceBuilder().from(start).size(limit));

            // The raw SearchResponse is returned, so callers read hits and total count from it
            // themselves.
            return osClient.search(searchRequest, RequestOptions.DEFAULT);

        } catch(IOException ex) {
            throw new OpenSearchRelatedException(ex);

        } catch (OpenSearchException ex) {
            // Searching an existing but empty index returns zero hits, not 404, so a 404 here is
            // taken to mean the index itself is missing.
            if (ex.status() == RestStatus.NOT_FOUND) {
                throw new SystemException(CoreErrorCode.DATA_LOCK_INDEX_NOT_FOUND, "Did not find the data lock index '${indexName}'.", MapUtil.mapOf("indexName", INDEX_NAME));
            }
            // Other statuses are logged with the exception and then wrapped, so callers see the
            // same exception type as for I/O failures.
            LOG.log(Level.SEVERE, "Unhandled exception in getAllItems(). Please report the occurred RestStatus '" + ex.status() + "' to the BPC developers.", ex);
            throw new OpenSearchRelatedException(ex);
        }
    }

    /**
     * @throws SystemException if the data lock index or the item could not be found
     */
    @Override
    public GetResponse getItem(String itemId) throws ServiceNotFoundException, OpenSearchRelatedException, SystemException {
        LOG.info("getItem itemId=" + itemId);

        GetResponse response;
        try {
            RestHighLevelClient osClient = openSearchServiceTracker.getService().getClient();

            GetRequest getRequest = new GetRequest().index(INDEX_NAME).id(itemId);

            response = osClient.get(getRequest, RequestOptions.DEFAULT);

        } catch(IOException ex) {
            throw new OpenSearchRelatedException(ex);

        } catch (OpenSearchException ex) {
            if (ex.status() == RestStatus.NOT_FOUND) {
                throw new SystemException(CoreErrorCode.DATA_LOCK_INDEX_NOT_FOUND, "Did not find the data lock index '${indexName}'.", MapUtil.mapOf("indexName", INDEX_NAME));
            }
            LOG.log(Level.SEVERE, "Unhandled exception in getItem(). Please report the occurred RestStatus '" + ex.status() + "' to the BPC developers.", ex);
            throw new OpenSearchRelatedException(ex);
        }

        // A missing document does not throw; OpenSearch answers with isExists false. This check
        // turns that case into DATA_LOCK_ITEM_NOT_FOUND, distinct from the index-missing code
        // raised in the catch.
        if (response.isExists()) {
            return response;
        }

        throw new SystemException(CoreErrorCode.DATA_LOCK_ITEM_NOT_FOUND, "Did not find the data lock item '${itemId}' in the index '${indexName}'.", MapUtil.mapOf("itemId", itemId, "indexName", INDEX_NAME));
    }

    @Override
    public void createItem(String itemId, String jsonData) throws ServiceNotFoundException, OpenSearchRelatedException, SystemException {
        LOG.info("createItem itemId=" + itemId + ", jsonData=" + jsonData);

        try {
            RestHighLevelClient osClient = openSearchServiceTracker.getService().getClient();

            // An index request with an explicit id replaces any document already stored under that
            // id, so creating an existing id overwrites it instead of failing. The IMMEDIATE
            // refresh makes the new document visible to getAllItems as soon as this call returns.
            IndexRequest indexRequest = new IndexRequest().index(INDEX_NAME).id(itemId).source(jsonData, XContentType.JSON).setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);  // Use immediate refresh policy

            osClient.index(indexRequest, RequestOptions.DEFAULT);

        } catch(IOException ex) {
            throw new OpenSearchRelatedException(ex);

        } catch (OpenSearchException ex) {
            if (ex.status() == RestStatus.NOT_FOUND) {
                throw new SystemException(CoreErrorCode.DATA_LOCK_INDEX_NOT_FOUND, "Did not find the data lock index '${indexName}'.", MapUtil.mapOf("indexName", INDEX_NAME));
            }
            LOG.log(Level.SEVERE, "Unhandled exception in createItem(). Please report the occurred RestStatus '" + ex.status() + "' to the BPC developers.", ex);
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    public void updateItem(String itemId, String jsonData) throws ServiceNotFoundException, OpenSearchRelatedException, SystemException {
        LOG.info("updateItem itemId=" + itemId + ", jsonData=" + jsonData);

        try {
            RestHighLevelClient osClient = openSearchServiceTracker.getService().getClient();

            // Sends the same full-replacement request as createItem: the whole document is
            // replaced rather than merged, and an id that does not exist yet is created.
            IndexRequest indexRequest = new IndexRequest().index(INDEX_NAME).id(itemId).source(jsonData, XContentType.JSON).setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);  // Use immediate refresh policy

            osClient.index(indexRequest, RequestOptions.DEFAULT);

        } catch (MapperParsingException ex) {
            String msg = INDEX_NAME + ": OpenSearch mapping mismatch while indexing the data lock value: " + jsonData;
            LOG.warning(msg);
            throw ex;

        } catch(IOException ex) {
            throw new OpenSearchRelatedException(ex);

        } catch (OpenSearchException ex) {
            if (ex.status() == RestStatus.NOT_FOUND) {
                throw new SystemException(CoreErrorCode.DATA_LOCK_INDEX_NOT_FOUND, "Did not find the data lock index '${indexName}'.", MapUtil.mapOf("indexName", INDEX_NAME));
            }
            LOG.log(Level.SEVERE, "Unhandled exception in updateItem(). Please report the occurred RestStatus '" + ex.status() + "' to the BPC developers.", ex);
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    public void deleteItem(String itemId) throws ServiceNotFoundException, OpenSearchRelatedException, SystemException {
        LOG.info("deleteItem itemId=" + itemId);

        DeleteResponse deleteResponse;
        try {
            RestHighLevelClient osClient = openSearchServiceTracker.getService().getClient();

            DeleteRequest deleteRequest = new DeleteRequest().index(INDEX_NAME).id(itemId);
            // No refresh policy is set here, unlike the writes, so a deleted item may still appear
            // in getAllItems until the index refreshes.
            deleteResponse = osClient.delete(deleteRequest, RequestOptions.DEFAULT);

        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);

        } catch (OpenSearchException ex) {
            if (ex.status() == RestStatus.NOT_FOUND) {
                throw new SystemException(CoreErrorCode.DATA_LOCK_INDEX_NOT_FOUND, "Did not find the data lock index '${indexName}'.", MapUtil.mapOf("indexName", INDEX_NAME));
            }
            LOG.log(Level.SEVERE, "Unhandled exception in deleteItem(). Please report the occurred RestStatus '" + ex.status() + "' to the BPC developers.", ex);
            throw new OpenSearchRelatedException(ex);
        }

        // The client does not throw for an unknown id; the status of the response carries the 404.
        // This check maps that case to DATA_LOCK_ITEM_NOT_FOUND, so a delete only returns normally
        // when a document was actually removed.
        if (deleteResponse.status() == RestStatus.NOT_FOUND) {
            throw new SystemException(CoreErrorCode.DATA_LOCK_ITEM_NOT_FOUND, "Did not find the data lock item '${itemId}' in the index '${indexName}'.", MapUtil.mapOf("itemId", itemId, "indexName", INDEX_NAME));
        }

    }
}
