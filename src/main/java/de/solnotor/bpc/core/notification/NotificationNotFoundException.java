/*
 * Thrown when no notification exists under a given id.
 */
package de.solnotor.bpc.core.notification;

import de.solnotor.bpc.api.exception.BpcException;
import de.solnotor.bpc.core.exception.CoreErrorCode;

import java.util.Map;

public class NotificationNotFoundException extends BpcException {

    public NotificationNotFoundException(String notificationId) {
        // String.valueOf turns a null id into the text null, since Map.of throws on null values.
        super(CoreErrorCode.NOTIFICATION_NOT_FOUND, "There is no notification '${notificationId}'.", Map.of("notificationId", String.valueOf(notificationId)), null);
    }
}
