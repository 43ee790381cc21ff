package de.solnotor.bpc.api.auth.idp;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.IdentityProviderException;

import javax.servlet.http.HttpServletRequest;
import java.net.URI;

/**
 * An identity provider that signs users in on its own pages and sends them back with a code.
 */
public interface UserFlowIdentityProvider extends IdentityProvider {

    URI createAuthenticationRequestURI(String requestUrl) throws IdentityProviderException;

    UserSession checkAuthenticationResponse(URI responseURI) throws IdentityProviderException;

    UserSession requestUserSession(UserSessionRequest userSessionRequest) throws IdentityProviderException;

    URI createLogoutURI(UserSession userSession, HttpServletRequest request) throws IdentityProviderException;

    URI getPostAuthenticationRedirectUri(String requestUrl);
}
