package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.WebErrorCode;

import java.util.Map;

/**
 * The settings of a log service instance cannot be read.
 */
public class LogServiceSettingsException extends LogServiceException {

    public LogServiceSettingsException(WebErrorCode errorCode, String messageTemplate, Map<String, Object> parameters, Throwable cause) {
        super(errorCode, messageTemplate, parameters, cause);
    }
}
