/*
 * Pairs each API error with a numeric code and the HTTP status its response carries; the
 * constructor stores both, and the two overrides hand them to any code that reads a WebErrorCode.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.WebErrorCode;

import javax.ws.rs.core.Response;

/**
 * Error codes of the API itself, in the block 100 to 199 that the core's codes leave free.
 */
public enum BpcErrorCode implements WebErrorCode {

    /**
     * Numbers go up in tens to 190, then by one from 195 to 198, which leaves 199 as the last
     * value in the block.
     */
    OPENSEARCH_FAILED(100, Response.Status.INTERNAL_SERVER_ERROR),
    MODULE_NOT_FOUND(110, Response.Status.NOT_FOUND),
    VALIDATION_MISSING_INPUT(120, Response.Status.BAD_REQUEST),
    SERVICE_NOT_FOUND(130, Response.Status.SERVICE_UNAVAILABLE),
    MODULE_INSTANCE_NOT_FOUND(140, Response.Status.NOT_FOUND),
    MODULE_INSTANCE_CREATE_FAILED(150, Response.Status.BAD_REQUEST),
    /**
     * This warning maps to 200 OK, so a response built from it does not report a failure status.
     */
    VALIDATION_WARNING(160, Response.Status.OK),
    DATA_SOURCE_NOT_FOUND(170, Response.Status.NOT_FOUND),
    MODULE_NOT_INSTANTIABLE(180, Response.Status.BAD_REQUEST),
    MODULE_CONFIGURATION_NOT_FOUND(190, Response.Status.NOT_FOUND),
    BACKUP_NOT_FOUND(195, Response.Status.NOT_FOUND),
    STORE_NOT_FOUND(196, Response.Status.NOT_FOUND),
    STORE_ITEM_NOT_FOUND(197, Response.Status.NOT_FOUND),
    STORE_FAILED(198, Response.Status.INTERNAL_SERVER_ERROR);

    private final int number;
    private final Response.Status responseStatus;

    BpcErrorCode(int number, Response.Status responseStatus) {
        this.number = number;
        this.responseStatus = responseStatus;
    }

    @Override
    public int getNumber() {
        return number;
    }

    @Override
    public Response.Status getResponseStatus() {
        return responseStatus;
    }
}
