/*
 * A BpcException for notification storage failures; every instance carries an error code, a
 * message template with parameters and a cause.
 */
package de.solnotor.bpc.core.notification;

import de.solnotor.bpc.api.WebErrorCode;
import de.solnotor.bpc.api.exception.BpcException;

import java.util.Map;

public class NotificationException extends BpcException {

    public NotificationException(WebErrorCode errorCode, String messageTemplate, Map<String, Object> parameters, Exception cause) {
        super(errorCode, messageTemplate, parameters, cause);
    }
}
