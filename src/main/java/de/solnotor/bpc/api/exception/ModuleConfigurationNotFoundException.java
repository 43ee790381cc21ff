/*
 * A missing module configuration: code 190, HTTP 404, with a message template that the caller
 * supplies.
 */
package de.solnotor.bpc.api.exception;

import java.util.Map;

public class ModuleConfigurationNotFoundException extends BpcException {

    public ModuleConfigurationNotFoundException(String messageTemplate, Map<String, Object> parameters) {
        super(BpcErrorCode.MODULE_CONFIGURATION_NOT_FOUND, messageTemplate, parameters, null);
    }
}
