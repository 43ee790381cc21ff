/*
 * A store item failed JSON conversion: code 198, status 500. A null item id shows as "null".
 */
package de.solnotor.bpc.api.storage.exception;

import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.BpcException;

import java.util.Map;

public class StoreItemJsonException extends BpcException {

    public StoreItemJsonException(String itemId, Exception cause) {
        super(BpcErrorCode.STORE_FAILED, "The store item '${itemId}' is no valid JSON.", Map.of("itemId", String.valueOf(itemId)), cause);
    }
}
