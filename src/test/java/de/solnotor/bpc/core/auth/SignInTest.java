/*
 * Exercises sign-in through the core module's identity provider. It covers local users from the
 * container realm; session rules for roles, rights, organisations and settings; and a full OpenID
 * Connect flow against a provider started here: authorization redirect, callback, token refresh,
 * bearer tokens, the logout URI, and the same steps over the REST endpoints. The provider is
 * switched by pointing a core setting at an identity-provider backend-connection instance. The
 * switch happens asynchronously, so tests poll the provider's type. The last test points the
 * setting back at the local instance.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.BackendTestSupport;
import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.idp.UserFlowIdentityProvider;
import de.solnotor.bpc.backendconnections.BackendConnectionsModule;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.auth.idp.HttpUserSessionRequest;
import de.solnotor.bpc.core.auth.jaas.JaasProvider;
import de.solnotor.bpc.core.auth.oidc.OidcIdentityProvider;
import de.solnotor.bpc.module.simple.SimpleModuleConfig;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;
import de.solnotor.bpc.stubs.OidcProviderStandIn;
import de.solnotor.bpc.util.UriQueryUtil;

import com.nimbusds.oauth2.sdk.token.AccessToken;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.servlet.http.HttpServletRequest;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SignInTest {

    /**
     * Requests the provider builds addresses from use this URL. Its scheme, host and port are
     * combined with configured paths.
     */
    private static final String REQUEST_URL = "http://127.0.0.1:8181/bpc/login";
    private static OidcProviderStandIn oidcProvider;

    @BeforeAll
    static void start() throws Exception {
        BackendTestSupport.start();
        // Port 0 lets the provider choose a free port, and its issuer then gives the real address.
        // The client id and secret must match the instance configuration below.
        oidcProvider = new OidcProviderStandIn(0, "bpc", "bpc-secret");
        // shorter than a session check interval, so every check refreshes the tokens
        oidcProvider.setAccessTokenLifetimeInSeconds(30);
        // The claims of the only user: role lists nested under resource_access, a list of
        // organisations, and rights as one comma-separated string under bpc.
        oidcProvider.addUser("anna", Map.of(
                "given_name", "Anna",
                "organisations", List.of("north", "south"),
                "resource_access", Map.of("bpc", Map.of("roles", List.of("bpcadmin", "auditor"))),
                "bpc", Map.of("rights", "OPENSEARCH_REINDEX,loadModule_logservice")));
    }

    @AfterAll
    static void stop() throws Exception {
        oidcProvider.close();
        BackendTestSupport.stop();
    }

    private static CoreModule core() throws Exception {
        return (CoreModule) BackendTestSupport.service(ModuleManager.class).getModuleById(CoreModule.MODULE_ID);
    }

    private static InstantiableModule backendConnections() throws Exception {
        return (InstantiableModule) BackendTestSupport.service(ModuleManager.class).getModuleById(BackendConnectionsModule.MODULE_ID);
    }

    /**
     * A dynamic proxy that answers only getRequestURL and the language header, returning null for
     * everything else. Only methods with object return types may be called on it, because a null
     * for a primitive return type throws.
     */
    private static HttpServletRequest request(String url, String language) {
        return (HttpServletRequest) Proxy.newProxyInstance(SignInTest.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class},
                (proxy, method, args) -> method.getName().equals("getRequestURL") ? new StringBuffer(url)
                        : method.getName().equals("getHeader") && "X-BPC-Language".equals(args[0]) ? language : null);
    }

    @Test
    void localUsersSignInThroughTheKarafRealm() throws Exception {
        // The core provider is chosen asynchronously after start, so its type is polled before
        // anyone logs in.
        BackendTestSupport.awaitTrue(() -> coreIdentityProvider() instanceof JaasProvider);
        // Local users are checked against the container's user realm, where bpcadmin holds the
        // bpcadmin role and counts as owned by this provider.
        UserSession admin = core().getIdentityProvider().login("", "bpcadmin", "bpcadmin");
        assertEquals("bpcadmin", admin.getLoginName());
        assertTrue(admin.hasRole("bpcadmin"));
        assertTrue(core().getIdentityProvider().isOwner(admin));
    }

    /**
     * Returns null while the core module can't be fetched, so instanceof checks in polls read as
     * false instead of throwing.
     */
    private static Object coreIdentityProvider() {
        try {
            return core().getIdentityProvider();
        } catch (Exception ex) {
            return null;
        }
    }

    @Test
    void sessionRulesForRolesRightsOrganisationsAndSettings() throws Exception {
        BackendTestSupport.awaitTrue(() -> coreIdentityProvider() instanceof JaasProvider);
        // The mapping on the local identity-provider instance gives the bpcuser role the right to
        // load the backend connections module and the organisation north. Sessions are built at
        // login, so the mapping is set before the logins.
        backendConnections().getModuleInstanceById("idp_karaf").getConfiguration().updateSetting(new SimpleSettingImpl("identityProvider_mappings",
                Map.of("roles", Map.of("bpcuser", Map.of("rights", List.of("loadModule_backendconnection"), "organisations", List.of("north"))))));
        UserSession user = core().getIdentityProvider().login("", "bpcuser", "bpcuser");
        UserSession admin = core().getIdentityProvider().login("", "bpcadmin", "bpcadmin");

        assertTrue(user.hasRole("bpcuser"));
        assertFalse(user.hasRole("bpcadmin"));
        assertFalse(user.hasRight("OPENSEARCH_REINDEX"));
        assertTrue(admin.hasRight("OPENSEARCH_REINDEX"));
        // default is not in the mapping, yet the user holds it next to the mapped north.
        assertTrue(user.hasAllOrganisations(Set.of("default", "north")));
        assertFalse(user.hasAnyOrganisation(Set.of("south")));

        // Loading the core module needs no mapped right, while logservice, which is not mapped, is
        // refused.
        assertTrue(user.hasLoadModuleRight(CoreModule.MODULE_ID));
        assertTrue(user.hasLoadModuleRight(backendConnections()));
        assertFalse(user.hasLoadModuleRight("logservice"));
        assertTrue(user.hasUseModuleInstanceRight(backendConnections().getModuleInstanceById("idp_karaf")));
        assertFalse(user.hasCreateModuleInstancesRight(backendConnections()));
        assertTrue(admin.hasCreateModuleInstancesRight(backendConnections()));

        // apiKeys is a guarded setting: the user can neither read it nor write it, while the admin
        // can write it.
        SimpleSettingImpl apiKeys = new SimpleSettingImpl("apiKeys", List.of());
        assertFalse(user.hasReadAccessToSetting(core(), apiKeys));
        assertTrue(admin.hasWriteAccessToSetting(core(), apiKeys));
        // The check on a list fails when any one setting in it is not writable, even though
        // theme_name alone is.
        assertFalse(user.hasWriteAccessToSettings(core(), List.of(new SimpleSettingImpl("theme_name", "x"), apiKeys)));
        assertTrue(user.hasWriteAccessToSetting(core(), new SimpleSettingImpl("theme_name", "x")));
    }

    @Test
    void openIdConnectSignInFromConfigurationToLogout() throws Exception {
        // Messages logged by the OIDC provider class are collected from this point, so the client
        // secret can be shown to appear in none of them.
        List<String> logged = BackendTestSupport.loggedMessages(OidcIdentityProvider.class.getName());
        // Claim names are dotted paths into nested claims, several per setting separated by
        // commas; the second path of each points where nothing can be found.
        backendConnections().createModuleInstance("idp_oidc", "identity_provider", new SimpleModuleConfig(List.of(
                new SimpleSettingImpl("identityProvider", "oidc"),
                new SimpleSettingImpl("identityProvider.url", oidcProvider.getIssuer()),
                new SimpleSettingImpl("identityProvider_configuration", Map.of(
                        "post_authentication_redirect_uri", "/bpc/auth/oidc",
                        "post_logout_redirect_uri", "/bpc/",
                        "client_id", "bpc", "client_secret", "bpc-secret", "scope", "openid profile",
                        "claim_name_roles", "resource_access.bpc.roles,resource_access.none.organisations",
                        "claim_name_organisations", "organisations",
                        "claim_name_rights", "bpc.rights,organisations.none")))));
        // Pointing the core setting at the new instance makes the core module build an OIDC
        // provider, asynchronously.
        core().getConfiguration().updateSetting(new SimpleSettingImpl(CoreModule.SETTING_IDENTITY_PROVIDER_BACKENDCONNECTION, "idp_oidc"));
        BackendTestSupport.awaitTrue(() -> coreIdentityProvider() instanceof OidcIdentityProvider);
        OidcIdentityProvider oidc = (OidcIdentityProvider) core().getIdentityProvider();
        assertTrue(logged.stream().noneMatch(message -> message.contains("bpc-secret")));

        URI authenticationUri = oidc.createAuthenticationRequestURI(REQUEST_URL);
        Map<String, String> authenticationParams = UriQueryUtil.getQueryParams(authenticationUri);
        assertTrue(authenticationUri.toString().startsWith(oidcProvider.getIssuer() + "/authorize"));
        assertEquals("http://127.0.0.1:8181/bpc/auth/oidc", authenticationParams.get("redirect_uri"));
        // login_hint picks the user at the provider, which answers with a redirect. The default
        // HttpClient does not follow redirects, so the Location header, which is the callback, can
        // be read.
        HttpResponse<Void> redirect = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(authenticationUri + "&login_hint=anna")).build(),
                HttpResponse.BodyHandlers.discarding());
        String callback = redirect.headers().firstValue("Location").orElseThrow();

        // The callback's code is exchanged for tokens, and the session is built from the claims.
        UserSession session = ((UserFlowIdentityProvider) oidc).requestUserSession(new HttpUserSessionRequest(callback));
        assertEquals("anna", session.getLoginName());
        // each request has a state of its own, and a response with it is taken once
        assertNotEquals(authenticationParams.get("state"), UriQueryUtil.getQueryParams(oidc.createAuthenticationRequestURI(REQUEST_URL)).get("state"));
        // Using the same callback a second time gives null instead of a second session.
        assertNull(((UserFlowIdentityProvider) oidc).requestUserSession(new HttpUserSessionRequest(callback)));
        assertTrue(session.hasRole("auditor"));
        // north and south come from the organisations claim, and default is added to them.
        assertTrue(session.hasAllOrganisations(Set.of("default", "north", "south")));
        assertTrue(session.getRights().containsAll(List.of(RightFactory.getRight("OPENSEARCH_REINDEX"), RightFactory.getRight("loadModule_logservice"))));
        // a path that is missing below its first part, or ends below a list, gives nothing
        assertFalse(session.hasRole("north"));
        assertFalse(session.getRights().contains(RightFactory.getRight("north")));
        assertTrue(oidc.isOwner(session));

        // The access token is kept in the session's sensitive custom data under the provider's
        // key.
        AccessToken firstToken = (AccessToken) session.getSensitiveCustomData().get(OidcIdentityProvider.OIDC_ACCESS_TOKEN);
        // The token lifetime of 30 seconds is shorter than the interval of 60, so the check
        // refreshes the token yet returns the same session object.
        assertSame(session, oidc.checkSession(session, 60));
        AccessToken refreshedToken = (AccessToken) session.getSensitiveCustomData().get(OidcIdentityProvider.OIDC_ACCESS_TOKEN);
        assertNotEquals(firstToken.getValue(), refreshedToken.getValue());

        // A bare access token is turned into a session through user info, with the same login name
        // and roles as the callback flow.
        UserSession bearerSession = oidc.getUserInfo(request(REQUEST_URL, null), "Bearer", refreshedToken.getValue());
        assertEquals("anna", bearerSession.getLoginName());
        assertTrue(bearerSession.hasRole("auditor"));
        assertSame(bearerSession, oidc.checkSession(bearerSession, 60));

        // The language header is carried into the post-logout redirect as a query parameter: /bpc/
        // becomes /bpc/?language=de.
        URI logout = oidc.createLogoutURI(session, request(REQUEST_URL, "de"));
        Map<String, String> logoutParams = UriQueryUtil.getQueryParams(logout);
        assertTrue(logout.toString().startsWith(oidcProvider.getIssuer() + "/logout"));
        assertEquals("http://127.0.0.1:8181/bpc/?language=de", logoutParams.get("post_logout_redirect_uri"));
        // The ID token from sign-in is passed as a hint, as OpenID Connect logout expects.
        assertTrue(logoutParams.containsKey("id_token_hint"));

        // over HTTP: the redirect back opens a session behind a cookie, and a bearer token is one too
        URI restAuthentication = oidc.createAuthenticationRequestURI(BackendTestSupport.restUrl() + "/login");
        String restCallback = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(restAuthentication + "&login_hint=anna")).build(),
                HttpResponse.BodyHandlers.discarding()).headers().firstValue("Location").orElseThrow();
        HttpResponse<String> signedIn = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(restCallback)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, signedIn.statusCode(), signedIn.body());
        // Only the name=value part before the first semicolon is sent back as the cookie.
        String cookie = signedIn.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
        assertEquals(200, HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(BackendTestSupport.restUrl() + "/configuration/compact"))
                .header("Cookie", cookie).build(), HttpResponse.BodyHandlers.discarding()).statusCode());
        assertEquals(200, HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(BackendTestSupport.restUrl() + "/configuration/compact"))
                .header("Authorization", "Bearer " + refreshedToken.getValue()).build(), HttpResponse.BodyHandlers.discarding()).statusCode());

        // a provider that can't be built leaves the local sign-in in its place
        backendConnections().createModuleInstance("idp_broken", "identity_provider", new SimpleModuleConfig(List.of(
                new SimpleSettingImpl("identityProvider", "oidc"), new SimpleSettingImpl("identityProvider_configuration", Map.of()))));
        core().getConfiguration().updateSetting(new SimpleSettingImpl(CoreModule.SETTING_IDENTITY_PROVIDER_BACKENDCONNECTION, "idp_broken"));
        BackendTestSupport.awaitTrue(() -> coreIdentityProvider() instanceof JaasProvider);
        assertNotNull(core().getIdentityProvider().login("", "bpcadmin", "bpcadmin"));

        // Removing the earlier OIDC instance also leaves the local provider in place.
        backendConnections().deleteModuleInstance("idp_oidc");
        BackendTestSupport.awaitTrue(() -> coreIdentityProvider() instanceof JaasProvider);
        // Points the core module back at the local instance, so later tests start with local
        // sign-in.
        core().getConfiguration().updateSetting(new SimpleSettingImpl(CoreModule.SETTING_IDENTITY_PROVIDER_BACKENDCONNECTION, "idp_karaf"));
    }
}
