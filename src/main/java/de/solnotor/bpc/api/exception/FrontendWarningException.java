package de.solnotor.bpc.api.exception;

import java.util.Map;

/**
 * A warning about settings that the user interface shows; the settings are stored anyway.
 */
public class FrontendWarningException extends BpcException {

    public FrontendWarningException(String messageTemplate, Map<String, Object> parameters) {
        super(BpcErrorCode.VALIDATION_WARNING, messageTemplate, parameters, null);
    }
}
