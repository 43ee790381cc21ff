/*
 * Contract for storing data lock items as JSON strings keyed by item id. Reads hand back raw
 * OpenSearch GetResponse and SearchResponse objects, so callers parse the sources themselves.
 */
package de.solnotor.bpc.core.datalock;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

import org.opensearch.action.get.GetResponse;
import org.opensearch.action.search.SearchResponse;

/**
 * Data lock items: JSON documents kept by id.
 */
public interface DataLockService {

    /**
     * start and limit are boxed, so callers may pass null.
     */
    SearchResponse getAllItems(Integer start, Integer limit) throws ServiceNotFoundException, OpenSearchRelatedException, SystemException;

    GetResponse getItem(String itemId) throws ServiceNotFoundException, OpenSearchRelatedException, SystemException;

    void createItem(String itemId, String jsonData) throws ServiceNotFoundException, OpenSearchRelatedException, SystemException;

    void updateItem(String itemId, String jsonData) throws ServiceNotFoundException, OpenSearchRelatedException, SystemException;

    void deleteItem(String itemId) throws ServiceNotFoundException, OpenSearchRelatedException, SystemException;
}
