/*
 * A module that is not loaded gets code 110 and 404; a null id appears as "null".
 */
package de.solnotor.bpc.api.exception;

import java.util.Map;

public class ModuleNotFoundException extends BpcException {

    public ModuleNotFoundException(String moduleId) {
        super(BpcErrorCode.MODULE_NOT_FOUND, "The module '${moduleId}' is not loaded.", Map.of("moduleId", String.valueOf(moduleId)), null);
    }
}
