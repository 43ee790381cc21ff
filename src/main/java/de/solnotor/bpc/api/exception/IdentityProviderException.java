/*
 * An identity provider failure under a caller-chosen error code; its message has no parameters, so
 * it stays as given. Callers test the code with isErrorCode.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.WebErrorCode;

public class IdentityProviderException extends BpcException {

    public IdentityProviderException(WebErrorCode errorCode, String message) {
        super(errorCode, message, null, null);
    }

    public IdentityProviderException(WebErrorCode errorCode, String message, Throwable cause) {
        super(errorCode, message, null, cause);
    }

    public boolean isErrorCode(WebErrorCode errorCode) {
        return getErrorCode() == errorCode;
    }
}
