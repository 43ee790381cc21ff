/*
 * Signals a lookup of an item missing from a store, carrying its error code, a message template
 * and the values for the template's placeholders.
 */
package de.solnotor.bpc.api.storage.exception;

import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.BpcException;

import java.util.Map;

public class StoreItemNotFoundException extends BpcException {

    public StoreItemNotFoundException(String storeId, String itemId, String indexName) {
        // String.valueOf turns a null id into "null", because Map.of rejects null values.
        super(BpcErrorCode.STORE_ITEM_NOT_FOUND, "The store '${storeId}' has no item '${itemId}' (index '${indexName}').", Map.of("storeId", String.valueOf(storeId), "itemId", String.valueOf(itemId), "indexName", String.valueOf(indexName)), null);
    }
}
