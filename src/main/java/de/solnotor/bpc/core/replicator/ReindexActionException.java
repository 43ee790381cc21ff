/*
 * Exception carrying a web error code and a message template with named parameters, all handed to
 * BpcException; the shorter constructors fill in an empty parameter map and no cause, so callers
 * only pass what their message needs.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.WebErrorCode;
import de.solnotor.bpc.api.exception.BpcException;

import java.util.Map;

public class ReindexActionException extends BpcException {

    public ReindexActionException(WebErrorCode errorCode, String messageTemplate) {
        super(errorCode, messageTemplate, Map.of(), null);
    }

    public ReindexActionException(WebErrorCode errorCode, String messageTemplate, Map<String, Object> parameters) {
        super(errorCode, messageTemplate, parameters, null);
    }

    public ReindexActionException(WebErrorCode errorCode, String messageTemplate, Map<String, Object> parameters, Throwable cause) {
        super(errorCode, messageTemplate, parameters, cause);
    }
}
