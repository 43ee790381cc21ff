package de.solnotor.bpc.api;

import javax.ws.rs.core.Response;

/**
 * An error code sent to REST clients: the application's error number and the HTTP status that
 * goes with it.
 */
public interface WebErrorCode {

    int getNumber();

    Response.Status getResponseStatus();
}
