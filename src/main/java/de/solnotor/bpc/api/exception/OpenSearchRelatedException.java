/*
 * Wraps failed OpenSearch requests in one of two ways: from a cause, whose message becomes the
 * text, or from an explicit code and template without a cause.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.WebErrorCode;

import java.util.Map;

/**
 * A request to OpenSearch failed.
 */
public class OpenSearchRelatedException extends BpcException {

    public OpenSearchRelatedException(Throwable cause) {
        super(BpcErrorCode.OPENSEARCH_FAILED, String.valueOf(cause.getMessage()), null, cause);
    }

    public OpenSearchRelatedException(WebErrorCode errorCode, String messageTemplate, Map<String, Object> parameters) {
        super(errorCode, messageTemplate, parameters, null);
    }
}
