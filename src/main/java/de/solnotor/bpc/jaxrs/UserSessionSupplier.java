/*
 * Lets resources receive the request's session through injection, as a view onto
 * UserSessionFilter's request property.
 */
package de.solnotor.bpc.jaxrs;

import de.solnotor.bpc.api.auth.UserSession;

import org.glassfish.jersey.server.ContainerRequest;

import javax.inject.Inject;
import javax.inject.Provider;
import java.util.function.Supplier;

/**
 * Supplies @Context UserSession: the session UserSessionFilter found, or null.
 */
public class UserSessionSupplier implements Supplier<UserSession> {

    /**
     * A Provider resolves the current request on each get(), not the request at injection time.
     */
    @Inject
    private Provider<ContainerRequest> request;

    @Override
    public UserSession get() {
        return UserSessionFilter.getUserSession(request.get());
    }
}
