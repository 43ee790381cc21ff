package de.solnotor.bpc.api.backup.exception;

import de.solnotor.bpc.api.WebErrorCode;

import java.util.Map;

/**
 * A backup cannot be used as asked because of indices as they are now.
 */
public class BackupConflictException extends BackupException {

    public BackupConflictException(WebErrorCode errorCode, String messageTemplate, Map<String, Object> parameters) {
        super(errorCode, messageTemplate, parameters);
    }

    public BackupConflictException(WebErrorCode errorCode, String message) {
        super(errorCode, message, (Map<String, Object>) null);
    }
}
