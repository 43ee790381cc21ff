/*
 * A failed index migration; the error code, message template, parameters and cause all pass
 * unchanged to BpcException.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.WebErrorCode;

import java.util.Map;

public class IndexMigrationException extends BpcException {

    public IndexMigrationException(WebErrorCode errorCode, String messageTemplate, Map<String, Object> parameters, Throwable cause) {
        super(errorCode, messageTemplate, parameters, cause);
    }
}
