/*
 * Finds the user session for each JAX-RS request. Its priority, AUTHENTICATION, makes it run
 * before AUTHORIZATION filters such as UserSessionRequiredFilter. filter looks up the core
 * module's identity provider and picks a source. A BPC_SESSION cookie goes through validSession.
 * Otherwise a "Bearer" Authorization header is resolved by the OIDC provider. A found session is
 * stored as a request property, which getUserSession reads back. Any failure is logged and leaves
 * the request without a session; the request itself is never aborted here.
 */
package de.solnotor.bpc.jaxrs;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.idp.IdentityProvider;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.auth.oidc.OidcIdentityProvider;

import org.osgi.framework.BundleContext;

import javax.annotation.Priority;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.HttpHeaders;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Finds the user session of a request: the session whose id the cookie BPC_SESSION carries, while
 * the current identity provider keeps it valid (a POST, PUT or DELETE must also carry the
 * session's X-Csrf-Token header); else a session for the bearer token of the Authorization header
 * from the OpenID Connect provider. Requests without either have none.
 */
@Priority(Priorities.AUTHENTICATION)
public class UserSessionFilter implements ContainerRequestFilter {

    private static final Logger LOG = Logger.getLogger(UserSessionFilter.class.getName());

    public static final String SESSION_COOKIE = "BPC_SESSION";
    /**
     * The same name serves as the request header and as the key of the session principal that
     * lists the valid tokens.
     */
    public static final String CSRF_TOKEN = CoreModule.CSRF_TOKEN_NAME;
    /**
     * The class name is used as the property key, so getUserSession and filter share it.
     */
    static final String SESSION_PROPERTY = UserSession.class.getName();
    /**
     * Any method not in this set (for example PATCH, as well as POST, PUT and DELETE) must pass
     * the CSRF check in validSession.
     */
    private static final Set<String> SAFE_METHODS = Set.of("GET", "HEAD", "OPTIONS");

    /**
     * The services are fetched from the trackers on every request, so each request uses the
     * current services.
     */
    private final BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker;
    private final BpcServicesTracker<ModuleManager> moduleManagerTracker;

    /**
     * Injected per request and handed to the OIDC provider when a bearer token is resolved.
     */
    @Context
    private HttpServletRequest servletRequest;

    public UserSessionFilter(BundleContext bundleContext) {
        clientSessionManagerTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class);
        moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
    }

    public void close() {
        BpcServicesTracker.stopAll(this);
    }

    /** The session the filter found for the request, or null. */
    public static UserSession getUserSession(ContainerRequestContext requestContext) {
        // Null when filter stored nothing, either because no session was found or because it
        // failed.
        return (UserSession) requestContext.getProperty(SESSION_PROPERTY);
    }

    @Override
    public void filter(ContainerRequestContext requestContext) {
        try {
            // A missing module manager or core module throws here; the catch below turns that into
            // a request without a session.
            IdentityProvider identityProvider = ((CoreModule) moduleManagerTracker.getService().getModuleById(CoreModule.MODULE_ID)).getIdentityProvider();
            UserSession session = null;
            Cookie cookie = requestContext.getCookies().get(SESSION_COOKIE);
            String authorization = requestContext.getHeaderString(HttpHeaders.AUTHORIZATION);
            // A cookie takes precedence: the Authorization header is then ignored, even when the
            // cookie's session turns out invalid.
            if (cookie != null) {
                session = validSession(cookie.getValue(), identityProvider, requestContext);
            } else if (authorization != null && authorization.regionMatches(true, 0, "Bearer ", 0, 7) && identityProvider instanceof OidcIdentityProvider) {
                session = ((OidcIdentityProvider) identityProvider).getUserInfo(servletRequest, "Bearer", authorization.substring(7).trim());
            }
            if (session != null) {
                requestContext.setProperty(SESSION_PROPERTY, session);
            }
        } catch (Exception ex) {
            // Errors are only logged. Where a session is required, UserSessionRequiredFilter later
            // answers 401.
            LOG.log(Level.WARNING, "No user session for the request.", ex);
        }
    }

    /**
     * Checks in order that the id is known, that the provider still accepts the session, and, for
     * unsafe methods, that the CSRF token matches.
     */
    private UserSession validSession(String sessionId, IdentityProvider identityProvider, ContainerRequestContext requestContext) throws Exception {
        ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
        UserSession session = clientSessionManager.getSession(sessionId);
        if (session == null) {
            return null;
        }
        // A session that is no longer valid is removed from the manager, so later requests with
        // the same cookie find nothing.
        if (identityProvider == null || !identityProvider.isOwner(session) || identityProvider.checkSession(session, 0) == null) {
            clientSessionManager.removeSession(sessionId);
            return null;
        }
        // A failed CSRF check returns null but keeps the stored session, so a later request with
        // the right header still succeeds.
        if (!SAFE_METHODS.contains(requestContext.getMethod())) {
            List<String> csrfTokens = session.getPrincipals().get(CSRF_TOKEN);
            String csrfHeader = requestContext.getHeaderString(CSRF_TOKEN);
            // The header must equal one of the session's token values exactly; a missing list or
            // header fails the check.
            if (csrfTokens == null || csrfHeader == null || !csrfTokens.contains(csrfHeader)) {
                return null;
            }
        }
        return session;
    }
}
