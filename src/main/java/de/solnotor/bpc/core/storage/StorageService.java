/*
 * Maps a store id to its index name and hands each operation to a StoragePersistenceHandler built
 * around the OpenSearch service. Only saving first ensures that the index exists; loading and
 * deleting pass on whatever the handler throws. Each call builds a new handler, so no handler
 * state lasts from one call to the next.
 */
package de.solnotor.bpc.core.storage;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcDataFilter;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcDataSort;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.api.storage.StoreItem;
import de.solnotor.bpc.api.storage.StoreItems;
import de.solnotor.bpc.api.storage.exception.StoreIndexPreparationException;
import de.solnotor.bpc.api.storage.exception.StoreItemJsonException;
import de.solnotor.bpc.api.storage.exception.StoreItemNotFoundException;
import de.solnotor.bpc.api.storage.exception.StoreNotFoundException;

import org.osgi.framework.BundleContext;

import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

/**
 * The stores of items. A store lives in its own index, bpc-store-&lt;store id&gt;, a managed index
 * created when the first item is saved.
 */
public class StorageService {

    private static final Logger LOG = Logger.getLogger(StorageService.class.getName());

    public static final String STORE_INDEX_PREFIX = "bpc-store-";

    /**
     * Read on every call through handler(); a missing OpenSearchService surfaces as
     * ServiceNotFoundException from each public method.
     */
    private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;

    public StorageService(BundleContext bundleContext) {
        openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
    }

    public void close() {
        BpcServicesTracker.stopAll(this);
    }

    public static String indexName(String storeId) {
        // Lower-cases with the root locale so the result does not depend on the server's default
        // locale; for example, store id Orders maps to bpc-store-orders. Two ids that differ only
        // in case share one index, and a null id throws NullPointerException.
        return STORE_INDEX_PREFIX + storeId.toLowerCase(Locale.ROOT);
    }

    private StoragePersistenceHandler handler() throws ServiceNotFoundException {
        return new StoragePersistenceHandler(openSearchServiceTracker.getService());
    }

    public void saveStoreItem(String storeId, StoreItem storeItem)
            throws ServiceNotFoundException, StoreIndexPreparationException, StoreNotFoundException, StoreItemJsonException, OpenSearchRelatedException {
        StoragePersistenceHandler handler = handler();
        // Here the callback only logs the new index name; the save follows whether or not the
        // index was created.
        handler.createIndexIfMissing(indexName(storeId), indexName -> LOG.info("Created the store index " + indexName));
        handler.saveStoreItem(indexName(storeId), storeId, storeItem);
    }

    public StoreItem loadStoreItem(String storeId, String itemId) throws ServiceNotFoundException, StoreNotFoundException, StoreItemNotFoundException, OpenSearchRelatedException {
        return handler().loadStoreItem(indexName(storeId), storeId, itemId);
    }

    /** The items the user may read that match the query and filters, in the order of the sorts. */
    public StoreItems loadStoreItems(String storeId, Integer start, Integer limit, String query, List<BpcDataFilter> filters, List<BpcDataSort> sorts,
                                     String timeZoneId, UserSession userSession) throws ServiceNotFoundException, StoreNotFoundException, OpenSearchRelatedException {
        // The session is handed through to the handler together with the paging, query, filter,
        // sort and time-zone arguments, unchanged.
        return handler().loadStoreItems(indexName(storeId), storeId, start, limit, query, filters, sorts, timeZoneId, userSession);
    }

    public void deleteStoreItem(String storeId, String itemId) throws ServiceNotFoundException, StoreNotFoundException, StoreItemNotFoundException, OpenSearchRelatedException {
        handler().deleteStoreItem(indexName(storeId), storeId, itemId);
    }
}
