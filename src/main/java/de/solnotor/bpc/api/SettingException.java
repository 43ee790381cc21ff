/*
 * Carries a WebErrorCode, a message template and its parameters up to BpcException. The two
 * constructors differ only in whether a cause is chained.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.BpcException;

import java.util.Map;

/**
 * A setting could not be read, stored or removed.
 */
public class SettingException extends BpcException {

    /**
     * This form passes null as the cause, for failures that have no underlying exception.
     */
    public SettingException(WebErrorCode errorCode, String messageTemplate, Map<String, Object> parameters) {
        super(errorCode, messageTemplate, parameters, null);
    }

    public SettingException(WebErrorCode errorCode, String messageTemplate, Map<String, Object> parameters, Throwable cause) {
        super(errorCode, messageTemplate, parameters, cause);
    }
}
