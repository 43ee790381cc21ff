/*
 * Rejects requests for which UserSessionFilter stored no session. That filter has already run,
 * because AUTHENTICATION priority precedes AUTHORIZATION.
 */
package de.solnotor.bpc.jaxrs;

import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.core.exception.CoreErrorCode;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;

/**
 * Answers 401 (AUTHENTICATION_UNAUTHORIZED) to requests without a user session.
 */
@BpcUserSessionRequired
@Priority(Priorities.AUTHORIZATION)
public class UserSessionRequiredFilter implements ContainerRequestFilter {

    @Override
    public void filter(ContainerRequestContext requestContext) {
        if (UserSessionFilter.getUserSession(requestContext) == null) {
            // abortWith ends the chain, so the resource method is never called.
            requestContext.abortWith(ErrorResponse.forException(
                    new SystemException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, "Please sign in first.")).build());
        }
    }
}
