/*
 * Base of the backup failures. Its three constructors differ in whether template parameters and a
 * cause are given, and all hand on to BpcException.
 */
package de.solnotor.bpc.api.backup.exception;

import de.solnotor.bpc.api.WebErrorCode;
import de.solnotor.bpc.api.exception.BpcException;

import java.util.Map;

public class BackupException extends BpcException {

    public BackupException(WebErrorCode errorCode, String messageTemplate, Map<String, Object> parameters) {
        super(errorCode, messageTemplate, parameters, null);
    }

    public BackupException(WebErrorCode errorCode, String messageTemplate, Map<String, Object> parameters, Throwable cause) {
        super(errorCode, messageTemplate, parameters, cause);
    }

    /**
     * This constructor takes a plain message with a cause and passes null parameters. A bare null
     * third argument would match both this and the Map constructor, which is why
     * BackupConflictException casts it.
     */
    public BackupException(WebErrorCode errorCode, String message, Throwable cause) {
        super(errorCode, message, null, cause);
    }
}
