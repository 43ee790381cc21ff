/*
 * A store index could not be prepared: code 198, answered as 500 Internal Server Error, with the
 * cause kept.
 */
package de.solnotor.bpc.api.storage.exception;

import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.BpcException;

import java.util.Map;

public class StoreIndexPreparationException extends BpcException {

    public StoreIndexPreparationException(String indexName, Exception cause) {
        super(BpcErrorCode.STORE_FAILED, "The store index '${indexName}' could not be prepared.", Map.of("indexName", String.valueOf(indexName)), cause);
    }
}
