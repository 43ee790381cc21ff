package de.solnotor.bpc.api.exception;

import java.util.Map;

/**
 * No OSGi service is registered under the type a tracker asks for.
 */
public class ServiceNotFoundException extends BpcException {

    public ServiceNotFoundException(String serviceName) {
        super(BpcErrorCode.SERVICE_NOT_FOUND, "The service '${serviceName}' is not available.", Map.of("serviceName", serviceName), null);
    }
}
