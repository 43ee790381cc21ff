package de.solnotor.bpc.api.exception;

import java.util.Map;

/**
 * Data could not be written as JSON.
 */
public class JsonGenerationException extends BpcException {

    public JsonGenerationException(Throwable cause) {
        super(BpcErrorCode.OPENSEARCH_FAILED, "Writing JSON failed: ${error}", Map.of("error", String.valueOf(cause.getMessage())), cause);
    }
}
