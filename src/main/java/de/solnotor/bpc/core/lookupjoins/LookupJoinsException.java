/*
 * A BpcException for lookup joins failures: an error code, a message template and its parameters,
 * with or without a cause.
 */
package de.solnotor.bpc.core.lookupjoins;

import de.solnotor.bpc.api.WebErrorCode;
import de.solnotor.bpc.api.exception.BpcException;

import java.util.Map;

public class LookupJoinsException extends BpcException {

    public LookupJoinsException(WebErrorCode errorCode, String messageTemplate, Map<String, Object> parameters) {
        // With no underlying exception, the cause handed to BpcException is null.
        super(errorCode, messageTemplate, parameters, null);
    }

    public LookupJoinsException(WebErrorCode errorCode, String messageTemplate, Map<String, Object> parameters, Throwable cause) {
        super(errorCode, messageTemplate, parameters, cause);
    }
}
