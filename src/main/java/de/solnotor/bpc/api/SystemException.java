package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.BpcException;

import java.util.Map;

/**
 * A failure the back end reports to its caller with an error code and a message template.
 */
public class SystemException extends BpcException {

    public SystemException(WebErrorCode errorCode, String messageTemplate, Map<String, Object> parameters) {
        super(errorCode, messageTemplate, parameters, null);
    }

    public SystemException(WebErrorCode errorCode, String message) {
        super(errorCode, message, null, null);
    }
}
