/*
 * Reports a failed licence check with an error code, a message template and its parameters, and
 * optionally the cause, all handed to BpcException.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.BpcException;

import java.util.Map;

public class LicenseException extends BpcException {

    /**
     * Used when no underlying exception exists; the cause passed on is null.
     */
    public LicenseException(WebErrorCode errorCode, String messageTemplate, Map<String, Object> parameters) {
        super(errorCode, messageTemplate, parameters, null);
    }

    public LicenseException(WebErrorCode errorCode, String messageTemplate, Map<String, Object> parameters, Throwable cause) {
        super(errorCode, messageTemplate, parameters, cause);
    }
}
