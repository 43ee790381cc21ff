/*
 * Signals a missing store, carrying a message template and the values for its placeholders.
 */
package de.solnotor.bpc.api.storage.exception;

import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.BpcException;

import java.util.Map;

public class StoreNotFoundException extends BpcException {

    public StoreNotFoundException(String storeId, String indexName) {
        // String.valueOf keeps a null argument from failing Map.of, which rejects null values.
        super(BpcErrorCode.STORE_NOT_FOUND, "There is no store '${storeId}' (index '${indexName}').", Map.of("storeId", String.valueOf(storeId), "indexName", String.valueOf(indexName)), null);
    }
}
