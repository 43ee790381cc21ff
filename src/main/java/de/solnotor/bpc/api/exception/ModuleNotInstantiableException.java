/*
 * A module that has no instances gets code 180 and status 400 Bad Request.
 */
package de.solnotor.bpc.api.exception;

import java.util.Map;

public class ModuleNotInstantiableException extends BpcException {

    public ModuleNotInstantiableException(String moduleId) {
        super(BpcErrorCode.MODULE_NOT_INSTANTIABLE, "The module '${moduleId}' has no instances.", Map.of("moduleId", String.valueOf(moduleId)), null);
    }
}
