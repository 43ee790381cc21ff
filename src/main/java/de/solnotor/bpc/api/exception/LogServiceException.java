/*
 * Wraps log service failures in a BpcException. The four constructors cover each combination of
 * optional parameters and cause, passing null for whichever is left out.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.WebErrorCode;

import java.util.Map;

/**
 * Writing, reading or deleting log data failed.
 */
public class LogServiceException extends BpcException {

    /**
     * Because the parameters are null, the template comes back as given, and any ${...} in it
     * stays unfilled.
     */
    public LogServiceException(WebErrorCode errorCode, String messageTemplate) {
        super(errorCode, messageTemplate, null, null);
    }

    public LogServiceException(WebErrorCode errorCode, String messageTemplate, Throwable cause) {
        super(errorCode, messageTemplate, null, cause);
    }

    public LogServiceException(WebErrorCode errorCode, String messageTemplate, Map<String, Object> parameters) {
        super(errorCode, messageTemplate, parameters, null);
    }

    public LogServiceException(WebErrorCode errorCode, String messageTemplate, Map<String, Object> parameters, Throwable cause) {
        super(errorCode, messageTemplate, parameters, cause);
    }
}
