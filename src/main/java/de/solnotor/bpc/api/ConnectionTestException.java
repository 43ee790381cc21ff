package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.BpcException;

import java.util.Map;

/**
 * A connection test of a module instance failed.
 */
public class ConnectionTestException extends BpcException {

    public ConnectionTestException(WebErrorCode errorCode, String messageTemplate, Map<String, Object> parameters, Throwable cause) {
        super(errorCode, messageTemplate, parameters, cause);
    }
}
