package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.BpcException;

/**
 * The input of a request is missing or invalid.
 */
public class ValidationException extends BpcException {

    public ValidationException(WebErrorCode errorCode, String message) {
        super(errorCode, message, null, null);
    }
}
