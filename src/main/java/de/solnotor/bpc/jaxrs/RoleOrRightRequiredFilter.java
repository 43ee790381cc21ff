/*
 * Runs as an authorization-priority Jersey filter on endpoints bound by @BpcRoleOrRightRequired.
 * It reads the session stored by UserSessionFilter, then takes the annotation from the resource
 * method or else its class. It aborts the request with an ErrorResponse when either check fails.
 */
package de.solnotor.bpc.jaxrs;

import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.core.exception.CoreErrorCode;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;

/**
 * Answers 401 to requests without a user session and 403 when the user has neither the role nor
 * the right the endpoint's @BpcRoleOrRightRequired names.
 */
@BpcRoleOrRightRequired
@Priority(Priorities.AUTHORIZATION)
public class RoleOrRightRequiredFilter implements ContainerRequestFilter {

    @Context
    private ResourceInfo resourceInfo;

    @Override
    public void filter(ContainerRequestContext requestContext) {
        UserSession session = UserSessionFilter.getUserSession(requestContext);
        if (session == null) {
            requestContext.abortWith(ErrorResponse.forException(
                    new SystemException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, "Please sign in first.")).build());
            return;
        }
        // A method annotation replaces the class annotation entirely; the two are not merged.
        BpcRoleOrRightRequired required = resourceInfo.getResourceMethod().getAnnotation(BpcRoleOrRightRequired.class);
        if (required == null) {
            required = resourceInfo.getResourceClass().getAnnotation(BpcRoleOrRightRequired.class);
        }
        // Passing either check is enough, and an empty role or right is skipped, so with both
        // empty every request is refused.
        boolean allowed = (!required.role().isEmpty() && session.hasRole(required.role()))
                || (!required.right().isEmpty() && session.hasRight(required.right()));
        if (!allowed) {
            // With no right named, the failure is reported as a role check; otherwise it is
            // reported as a right check. Either way it carries the annotation's message.
            requestContext.abortWith(ErrorResponse.forException(new SystemException(
                    required.right().isEmpty() ? CoreErrorCode.AUTHENTICATION_ROLE_CHECK_FAILED : CoreErrorCode.AUTHENTICATION_RIGHT_CHECK_FAILED,
                    required.message())).build());
        }
    }
}
