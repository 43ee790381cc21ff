/*
 * REST endpoints under "auth" that open and close user sessions through the core module's identity
 * provider. login signs in from a form, and completeRedirect handles the return from the
 * provider's own sign-in page. Both end in opened, which registers the session with the
 * ClientSessionManager, sets the session cookie and answers with the user's login name, roles,
 * rights, organisations and CSRF token. logout removes the session, signs out at the provider and
 * clears the cookie. onStartup must run before any request because it creates the trackers the
 * handlers use, and onShutdown stops them. Each failure is logged at INFO and answered with an
 * ErrorResponse in the request's language.
 */
package de.solnotor.bpc.core.resource;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.idp.IdentityProvider;
import de.solnotor.bpc.api.auth.idp.UserFlowIdentityProvider;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.auth.idp.HttpUserSessionRequest;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.jaxrs.BpcEndpoint;
import de.solnotor.bpc.jaxrs.BpcRestServer;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;
import de.solnotor.bpc.jaxrs.UserSessionFilter;

import org.osgi.framework.BundleContext;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Signs users in and out through the current identity provider. A session is kept by the
 * ClientSessionManager; its id travels as the cookie BPC_SESSION, and every POST, PUT and DELETE
 * carries its X-Csrf-Token as a header.
 */
@Path("auth")
public class SessionEndpoint {

    private static final Logger LOG = Logger.getLogger(SessionEndpoint.class.getName());

    private final BundleContext bundleContext;
    /**
     * Not final: set only by onStartup and null until then.
     */
    private BpcServicesTracker<ModuleManager> moduleManagerTracker;
    private BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker;

    public SessionEndpoint(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    public void onStartup() {
        moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        clientSessionManagerTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class);
    }

    public void onShutdown() {
        BpcServicesTracker.stopAll(this);
    }

    /**
     * Looked up anew on every call through the module manager and the core module, not cached.
     */
    private IdentityProvider identityProvider() throws Exception {
        return ((CoreModule) moduleManagerTracker.getService().getModuleById(CoreModule.MODULE_ID)).getIdentityProvider();
    }

    /** Signs in with the user's name and password (local and JAAS users). */
    @POST
    @Path("login")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    @BpcEndpoint
    public Response login(@FormParam("tenant") String tenant, @FormParam("username") String username, @FormParam("password") String password,
                          @Context HttpHeaders hh) {
        try {
            UserSession session = identityProvider().login(tenant, username, password);
            if (session == null) {
                // A null session means this provider does not take a name and password here,
                // reported as form-based sign-in not supported.
                throw new SystemException(CoreErrorCode.AUTHENTICATION_FORM_BASED_LOGIN_NOT_SUPPORTED, "The identity provider signs in on its own pages.");
            }
            return opened(session);
        } catch (Exception ex) {
            LOG.log(Level.INFO, "Login failed.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).build();
        }
    }

    /** The identity provider's redirect back after its sign-in, with code and state. */
    @GET
    @Path("oidc")
    @Produces(MediaType.APPLICATION_JSON)
    @BpcEndpoint
    public Response completeRedirect(@Context HttpServletRequest request, @Context HttpHeaders hh) {
        try {
            // Rebuilt with the query string, because getRequestURL leaves it out.
            String url = request.getRequestURL() + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
            IdentityProvider identityProvider = identityProvider();
            // Only a UserFlowIdentityProvider can complete a redirect; any other provider yields
            // null and so the sign-in-failed error below.
            UserSession session = identityProvider instanceof UserFlowIdentityProvider
                    ? ((UserFlowIdentityProvider) identityProvider).requestUserSession(new HttpUserSessionRequest(url)) : null;
            if (session == null) {
                throw new SystemException(CoreErrorCode.AUTHENTICATION_LOGIN_FAILED, "The sign-in could not be completed.");
            }
            return opened(session);
        } catch (Exception ex) {
            LOG.log(Level.INFO, "Completing the sign-in failed.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).build();
        }
    }

    private Response opened(UserSession session) throws Exception {
        // The session is registered before the cookie goes out, so the id in the cookie is already
        // known to the session manager on the next request.
        clientSessionManagerTracker.getService().addSession(session);
        // Arguments: the REST context path as path, no domain, default version, no comment,
        // default max age so the cookie lasts for the browser session, no expiry, secure flag
        // false, and HTTP-only so page scripts cannot read it.
        NewCookie cookie = new NewCookie(UserSessionFilter.SESSION_COOKIE, session.getSessionId(), BpcRestServer.CONTEXT_PATH, null,
                NewCookie.DEFAULT_VERSION, null, NewCookie.DEFAULT_MAX_AGE, null, false, true);
        return Response.ok(describe(session)).cookie(cookie).build();
    }

    private static Map<String, Object> describe(UserSession session) {
        Map<String, Object> description = new LinkedHashMap<>();
        description.put("loginName", session.getLoginName());
        // Sorted by name, so the answer lists the same session's values in the same order each
        // time.
        description.put("roles", session.getRoles().stream().map(Role::getName).sorted().collect(Collectors.toList()));
        description.put("rights", session.getRights().stream().map(Right::getName).sorted().collect(Collectors.toList()));
        description.put("organisations", session.getOrganisations().stream().map(Organisation::getName).sorted().collect(Collectors.toList()));
        // The first value under the CSRF key in the session's principals is returned under that
        // same key.
        description.put(UserSessionFilter.CSRF_TOKEN, session.getPrincipals().get(UserSessionFilter.CSRF_TOKEN).get(0));
        return description;
    }

    /** Ends the session; with an OpenID provider the answer names its logout URI. */
    @POST
    @Path("logout")
    @Produces(MediaType.APPLICATION_JSON)
    @BpcUserSessionRequired
    public Response logout(@Context UserSession session, @Context HttpServletRequest request, @Context HttpHeaders hh) {
        try {
            // The local session is removed before the provider's logout, so if the provider call
            // fails it is already gone while an error is answered.
            clientSessionManagerTracker.getService().removeSession(session.getSessionId());
            IdentityProvider identityProvider = identityProvider();
            identityProvider.logout(session.getSessionId());
            Map<String, Object> result = new LinkedHashMap<>();
            if (identityProvider instanceof UserFlowIdentityProvider) {
                // For any other provider the answer is an empty JSON object.
                result.put("logoutUri", ((UserFlowIdentityProvider) identityProvider).createLogoutURI(session, request).toString());
            }
            // Same cookie name and path with an empty value and max age 0, so the browser drops
            // the session cookie.
            return Response.ok(result).cookie(new NewCookie(UserSessionFilter.SESSION_COOKIE, "", BpcRestServer.CONTEXT_PATH, null,
                    NewCookie.DEFAULT_VERSION, null, 0, null, false, true)).build();
        } catch (Exception ex) {
            LOG.log(Level.INFO, "Logout failed.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).build();
        }
    }
}
