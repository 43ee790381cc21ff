/*
 * A module instance could not be created: code 150 with status 400 Bad Request, and optionally the
 * exception that caused it.
 */
package de.solnotor.bpc.api.exception;

import java.util.Map;

public class ModuleInstanceCreateException extends BpcException {

    public ModuleInstanceCreateException(String messageTemplate, Map<String, Object> parameters) {
        super(BpcErrorCode.MODULE_INSTANCE_CREATE_FAILED, messageTemplate, parameters, null);
    }

    public ModuleInstanceCreateException(String messageTemplate, Map<String, Object> parameters, Throwable cause) {
        super(BpcErrorCode.MODULE_INSTANCE_CREATE_FAILED, messageTemplate, parameters, cause);
    }
}
