/*
 * A module that lacks the requested instance is answered with 404. Both ids go into the message,
 * and a null id is written as "null".
 */
package de.solnotor.bpc.api.exception;

import java.util.Map;

public class ModuleInstanceNotFoundException extends BpcException {

    public ModuleInstanceNotFoundException(String moduleId, String moduleInstanceId) {
        super(BpcErrorCode.MODULE_INSTANCE_NOT_FOUND, "The module '${moduleId}' has no instance '${moduleInstanceId}'.",
                Map.of("moduleId", String.valueOf(moduleId), "moduleInstanceId", String.valueOf(moduleInstanceId)), null);
    }
}
