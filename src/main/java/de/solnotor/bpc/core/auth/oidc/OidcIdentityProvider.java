/*
 * Connects the application to an OpenID Connect provider through the authorization-code flow and
 * turns the provider's answers into user sessions. createAuthenticationRequestURI builds the
 * redirect to the provider and records a one-time state in a set shared by all instances.
 * checkAuthenticationResponse then consumes that state, trades the code for tokens at the token
 * endpoint, fetches user info and builds a session. The session's roles, organisations and rights
 * come from configured claim paths plus an optional fallback handler. Tokens, their request time
 * and expiry values live in the session's sensitive custom data, which the refresh methods read
 * and rewrite while holding that map's lock. updateSession rebuilds a session for another tenant
 * from the stored user info and claims, and createLogoutURI builds the end-session redirect from
 * the stored ID token.
 */
package de.solnotor.bpc.core.auth.oidc;

import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.jwt.PlainJWT;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.AuthorizationGrant;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.RefreshTokenGrant;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.SerializeException;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.AccessTokenType;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.token.DPoPAccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.token.TypelessAccessToken;
import com.nimbusds.oauth2.sdk.util.JSONArrayUtils;
import com.nimbusds.openid.connect.sdk.AuthenticationErrorResponse;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.AuthenticationResponse;
import com.nimbusds.openid.connect.sdk.AuthenticationResponseParser;
import com.nimbusds.openid.connect.sdk.AuthenticationSuccessResponse;
import com.nimbusds.openid.connect.sdk.LogoutRequest;
import com.nimbusds.openid.connect.sdk.Nonce;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponse;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponseParser;
import com.nimbusds.openid.connect.sdk.UserInfoErrorResponse;
import com.nimbusds.openid.connect.sdk.UserInfoRequest;
import com.nimbusds.openid.connect.sdk.UserInfoResponse;
import com.nimbusds.openid.connect.sdk.UserInfoSuccessResponse;
import com.nimbusds.openid.connect.sdk.claims.UserInfo;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

import de.solnotor.bpc.api.ConnectionTestException;
import de.solnotor.bpc.api.auth.InactiveOrganisation;
import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.idp.UserFlowIdentityProvider;
import de.solnotor.bpc.api.auth.idp.UserSessionRequest;
import de.solnotor.bpc.api.auth.jaas.BpcCallbackHandler;
import de.solnotor.bpc.api.exception.IdentityProviderException;
import de.solnotor.bpc.core.auth.OrganisationFactory;
import de.solnotor.bpc.core.auth.RightFactory;
import de.solnotor.bpc.core.auth.RolesFactory;
import de.solnotor.bpc.core.auth.UnsupportedIdentityProviderOperationsFallbackHandler;
import de.solnotor.bpc.core.auth.UserSessionImpl;
import de.solnotor.bpc.core.auth.idp.HttpUserSessionRequest;
import de.solnotor.bpc.core.auth.idp.IdentityProviderWithUnsupportedOperationsFallbackHandler;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.BpcTrustStore;
import de.solnotor.bpc.util.StringUtil;
import de.solnotor.bpc.util.UUIDGenerator;
import de.solnotor.bpc.util.UriQueryUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.UriBuilder;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.apache.http.client.utils.URIBuilder;
import org.jetbrains.annotations.NotNull;
import org.osgi.framework.BundleContext;

/**
 * <p>
 * OpenID Connect {@link IdentityProvider}.
 * </p>
 * 
 */
public class OidcIdentityProvider implements UserFlowIdentityProvider, IdentityProviderWithUnsupportedOperationsFallbackHandler {

	private static final Logger LOG = Logger.getLogger(OidcIdentityProvider.class.getName());

	public static final String CONFIG_KEY = "oidc";

	/**
	 * Key in the session's plain custom data under which keepUserInfoAsJWTInUserSession stores the
	 * serialized user info JWT.
	 */
	public static final String USER_INFO_JWT_KEY = "oidcUserInfoJWT";
	public static final String USER_ID_JWT_KEY = "oidcUserIdJWT";

	/**
	 * Keys in the session's sensitive custom data: keepTokenResponseInUserSession writes all of
	 * them on login and on every refresh, and the refresh checks read the timestamp, the expiry
	 * values and the refresh token back.
	 */
	public static final String OIDC_ACCESS_TOKEN = "oidc.accessToken";
	/**
	 * Holds the local System.currentTimeMillis() taken when the token response was stored, as a
	 * Long; the expiry checks measure from this value.
	 */
	public static final String OIDC_TOKENS_REQUESTED_TIMESTAMP = "oidc.tokensRequestedTimestamp";
	public static final String OIDC_ID_TOKEN = "oidc.idToken";
	public static final String OIDC_ACCESS_TOKEN_EXPIRES_IN_SEC = "oidc.accessTokenExpiresInSec";
	public static final String OIDC_REFRESH_TOKEN = "oidc.refreshToken";
	public static final String OIDC_REFRESH_TOKEN_EXPIRES_IN_SEC = "oidc.refreshTokenExpiresInSec";

	/**
	 * Stored at session creation and read again by updateSession, which needs the original user
	 * info and claims to rebuild roles and organisations without asking the provider again.
	 */
	public static final String CUSTOM_DATA_OIDC_USER_INFO = "oidc.userInfo";
	public static final String CUSTOM_DATA_OIDC_CLAIMS_SETS = "oidc.claimsSets";


	/** Each authentication request has a state of its own, which its response brings back once. */
	private static final Set<State> authStates = ConcurrentHashMap.newKeySet();


	protected BundleContext bundleContext;
	/**
	 * Both redirect URIs are resolved per request URL through getURIforRequestUrl rather than used
	 * as fixed values.
	 */
	private final OidcUri postAuthenticationRedirectUri;
	private final OidcUri postLogoutRedirectUri;
	/**
	 * Selects the provider metadata for a request URL; every endpoint used here (authorization,
	 * token, user info, end session) is looked up through it.
	 */
	protected final OidcProviderMetadata providerMetadata;
	private final ClientID clientID;
	private final Secret clientSecret;
	/**
	 * Passed to Scope.parse, which splits the configured value on spaces into individual scope
	 * values.
	 */
	private final String scope;

	/**
	 * Roles for that the claim must be specified for different places and multiple places can be
	 * separated by comma. For sub-levels it is needed to use the point notation.
	 */
	private final String claimNameRoles;

	/**
	 * Organisations for that the claim must be specified for different places and multiple places can be
	 * separated by comma. For sub-levels it is needed to use the point notation.
	 */
	private final String claimNameOrganisations;

	/**
	 * Rights for that the claim must be specified for different places and multiple places can be
	 * separated by comma. For sub-levels it is needed to use the point notation.
	 */
	private final String claimNameRights;

	/**
	 * Lifetime of every session built here, counted from the moment the session object is created.
	 */
	private final int sessionExpirationMinutes;

	/** The fallback handler instance */
	protected UnsupportedIdentityProviderOperationsFallbackHandler unsupportedIdentityProviderOperationsFallbackHandler;


	/**
	 * Checks only that each required key is present in the map. It throws IllegalArgumentException
	 * naming the first missing key, in the order shown. Optional keys (metadata_discovery_uri,
	 * claim_name_organisations, claim_name_rights) are not checked.
	 */
	public static void checkOidcConfiguration(Map<String, Object> configuration) throws IllegalArgumentException {
		if (!configuration.containsKey("post_authentication_redirect_uri"))
			throw new IllegalArgumentException("Missing configuration 'post_authentication_redirect_uri'");
		if (!configuration.containsKey("post_logout_redirect_uri"))
			throw new IllegalArgumentException("Missing configuration 'post_logout_redirect_uri'");
		if (!configuration.containsKey("client_id"))
			throw new IllegalArgumentException("Missing configuration 'client_id'");
		if (!configuration.containsKey("client_secret"))
			throw new IllegalArgumentException("Missing configuration 'client_secret'");
		if (!configuration.containsKey("scope"))
			throw new IllegalArgumentException("Missing configuration 'scope'");
		if (!configuration.containsKey("claim_name_roles"))
			throw new IllegalArgumentException("Missing configuration 'claim_name_roles'");
	}

	/**
	 * Creates an instance of this internal OpenID Connect {@link IdentityProvider} implementation.
	 * 
	 * @param bundleContext the {@link BundleContext}.
	 * @param oidcDiscoveryUrl the configured oidcDiscoverUrl
	 * @param configuration the open id connect configuration.
	 * 
	 * @throws URISyntaxException
	 * @throws IdentityProviderException
	 * @throws IllegalArgumentException
	 */
	public OidcIdentityProvider(final BundleContext bundleContext, final String oidcDiscoveryUrl, Map<String,Object> configuration, final int sessionExpirationMinutes) throws URISyntaxException, IdentityProviderException, IllegalArgumentException {
		// Builds all settings once from the configuration map. The validation runs before any
		// value is read, so a missing required key fails construction with
		// IllegalArgumentException instead of a NullPointerException further down.
		LOG.info("OidcIdentityProvider bundleContext=..., oidcDiscoveryUrl=" + oidcDiscoveryUrl + ", configuration=..., sessionExpirationMinutes=" + sessionExpirationMinutes);

		this.bundleContext = bundleContext;
		checkOidcConfiguration(configuration);

		this.sessionExpirationMinutes = sessionExpirationMinutes;

		postAuthenticationRedirectUri = new OidcUri(configuration.get("post_authentication_redirect_uri"));
		postLogoutRedirectUri = new OidcUri(configuration.get("post_logout_redirect_uri"));
		// A metadata_discovery_uri in the configuration takes precedence, and the oidcDiscoveryUrl
		// argument is then ignored. Without it, the single discovery URL passed in is used.
		if(configuration.get("metadata_discovery_uri") != null)
			providerMetadata = new OidcProviderMetadata(null, configuration.get("metadata_discovery_uri"), OidcProviderMetadataMode.MetadataDiscoveryUriConfig);
		else
			providerMetadata = new OidcProviderMetadata(oidcDiscoveryUrl, null, OidcProviderMetadataMode.SingleDiscoveryUri);
		// Values are read through toString().trim(), so stray whitespace around the client id,
		// secret, scope or claim names in the configuration has no effect.
		clientID = new ClientID(configuration.get("client_id").toString().trim());
		clientSecret = new Secret(configuration.get("client_secret").toString().trim());
		scope = configuration.get("scope").toString().trim();
		claimNameRoles = configuration.get("claim_name_roles").toString().trim();
		// The optional claim names stay null when not configured, and extractFromClaim then
		// receives null for them.
		claimNameOrganisations = configuration.get("claim_name_organisations") != null ? configuration.get("claim_name_organisations").toString().trim() : null;
		claimNameRights = configuration.get("claim_name_rights") != null ? configuration.get("claim_name_rights").toString().trim() : null;
	}

	/**
	 * Performs the destruction of this {@link IdentityProvider} implementation.
	 */
	@Override
	public void destroy() {
		// Only logs; this provider holds no resources of its own, and the static state set is not
		// cleared here.
		LOG.info("destroy");
	}

	/**
	 * The handler is consulted by extractRoles, extractOrganisations and extractRights; while it
	 * is null, these values come from the claims alone.
	 */
	@Override
	public void setUnsupportedIdentityProviderOperationsFallbackHandler(final UnsupportedIdentityProviderOperationsFallbackHandler unsupportedIdentityProviderOperationsFallbackHandler) {
		this.unsupportedIdentityProviderOperationsFallbackHandler = unsupportedIdentityProviderOperationsFallbackHandler;
	}

	@Override
	public UnsupportedIdentityProviderOperationsFallbackHandler getUnsupportedIdentityProviderOperationsFallbackHandler() {
		return unsupportedIdentityProviderOperationsFallbackHandler;
	}

	/**
	 * A session counts as owned when its sensitive data holds the provider metadata entry that
	 * createUserSession puts there. updateSession copies that entry into the new session, so
	 * tenant-switched sessions stay owned. The map is locked because the refresh methods write to
	 * it under the same lock.
	 */
	@Override
	public boolean isOwner(final UserSession userSession) {
		if (userSession != null) {
			final Map<String, Object> sensitiveCustomData = userSession.getSensitiveCustomData();
			synchronized (sensitiveCustomData) {
				return sensitiveCustomData.containsKey("oidc.providerMetadata");
			}
		}
		return false;
	}

	/**
	 * Returns the same session object; any refresh happens in place inside its sensitive data. The
	 * check interval is added to the refresh buffer so that tokens are renewed before they would
	 * expire between two checks.
	 */
	@Override
	public UserSession checkSession(final UserSession userSession, final long sessionCheckIntervalInSeconds) throws IdentityProviderException {
		LOG.log(Level.FINEST, "checkSession userSession=..., sessionCheckIntervalInSeconds=" + sessionCheckIntervalInSeconds);
		refreshTokensWithFocusOnExpiredRefreshToken(userSession, sessionCheckIntervalInSeconds);
		return userSession;
	}

	/**
	 * Username/password login is not handled by this provider and yields null.
	 */
	@Override
	public UserSession login(String tenant, String username, String password) throws IdentityProviderException {
		return null;
	}

	@Override
	public UserSession login(BpcCallbackHandler bpcCallbackHandler) throws IdentityProviderException {
		return null;
	}

	/**
	 * Returns null when the user has the target tenant neither as an active nor as an inactive
	 * organisation, so a switch can only move between tenants already granted. Otherwise it builds
	 * a new session with the same session id in which only the target tenant is active.
	 */
	@Override
	public UserSession updateSession(final UserSession oldSession, final String newTenant) throws IdentityProviderException {
		LOG.log(Level.FINEST, "updateSession oldSession=..., newTenant=" + newTenant);
		final Organisation newTenantOrganisation = OrganisationFactory.getOrganisation(newTenant);
		/*
		 * Just update if the user has access to the new tenant by the old session.
		 */
		if (!oldSession.hasOrganisation(newTenant) && !oldSession.getInactiveOrganisations().contains(newTenantOrganisation))
			return null;

		// Every other organisation, active or inactive, becomes inactive. Example: active
		// {default, A}, inactive {B}, switch to B gives the inactive set {default, A}, so even the
		// default organisation is marked inactive.
		final Set<Organisation> organisationWhichShouldBeInactive = new HashSet<>();
		organisationWhichShouldBeInactive.addAll(oldSession.getOrganisations());
		organisationWhichShouldBeInactive.addAll(oldSession.getInactiveOrganisations());
		organisationWhichShouldBeInactive.remove(newTenantOrganisation);
		// These entries exist only in sessions created by createUserSession; claimsSets may be
		// empty when no token parsed as a JWT.
		final UserInfo userInfo = (UserInfo)oldSession.getSensitiveCustomData().get(OidcIdentityProvider.CUSTOM_DATA_OIDC_USER_INFO);
		@SuppressWarnings("unchecked")
		final Set<JWTClaimsSet> claimsSets = (Set<JWTClaimsSet>)oldSession.getSensitiveCustomData().get(OidcIdentityProvider.CUSTOM_DATA_OIDC_CLAIMS_SETS);

		// Roles, rights and organisations are extracted again from the stored user info and
		// claims, so a change to the fallback handler's data takes effect on a tenant switch.
		final UserSession userSession = createUserSession(oldSession.getSessionId(), userInfo, claimsSets, organisationWhichShouldBeInactive, newTenantOrganisation);
		// putAll copies the old entries over the new ones, so values such as the locale and every
		// stored token come from the old session. The new session therefore keeps the old tokens
		// and timestamps, and the refresh checks go on working on it.
		userSession.getCustomData().putAll(oldSession.getCustomData());
		userSession.getSensitiveCustomData().putAll(oldSession.getSensitiveCustomData());

		return userSession;
	}

	/**
	 * Nothing is done here; ending the session at the provider goes through the URI from
	 * createLogoutURI.
	 */
	@Override
	public void logout(final String sessionId) throws IdentityProviderException {
	}

	/**
	 * Builds the provider's end-session URI. The ID token is sent as the id_token_hint when the
	 * session has one; with no session, or with a session built from a presented access token, it
	 * is null and the request goes without the hint.
	 */
	@Override
	public URI createLogoutURI(final UserSession userSession, final HttpServletRequest request) throws IdentityProviderException {
		LOG.info("createLogoutURI userSession=" + userSession + ", request=" + request);
		final String requestUrl = request.getRequestURL().toString();
		// The request URL picks the provider metadata, so the logout is sent to the same provider
		// that serves this URL.
		final OIDCProviderMetadata oidcProviderMetadata = providerMetadata.getOIDCProviderMetadataForRequestUrl(requestUrl);
		final URI endSessionEndpoint = oidcProviderMetadata.getEndSessionEndpointURI();
		JWT idToken = null;

		if(userSession != null) {
			final Map<String, Object> sensitiveCustomData = userSession.getSensitiveCustomData();
			synchronized (sensitiveCustomData) {
				idToken = (JWT)sensitiveCustomData.get(OidcIdentityProvider.OIDC_ID_TOKEN);
			}
		}

		URI postRedirectUri = postLogoutRedirectUri.getURIforRequestUrl(requestUrl);

		// Pass the UI language sent in the X-BPC-Language header on to the post-logout redirect.
		final String bpcLanguageFromHeader = request.getHeader("X-BPC-Language");
		// Example: a header value of de adds ?language=de to the post-logout redirect, so the page
		// after logout can keep the language.
		if(!StringUtil.isNullOrEmpty(bpcLanguageFromHeader)) {
			postRedirectUri = UriBuilder.fromUri(postRedirectUri)
				.queryParam("language", bpcLanguageFromHeader)
				.build();
		}

		// The last argument is the logout state, left null, so no state is sent on the logout
		// request.
		final LogoutRequest logoutRequest = new LogoutRequest(
				endSessionEndpoint,
				idToken,
				postRedirectUri,
				null);
		return logoutRequest.toURI();
	}

	@Override
	public boolean canUpdateUserPasswords() throws IdentityProviderException {
		return false;
	}

	@Override
	public void updateUserPassword(final String userName, final String oldPassword, final String newPassword) throws IdentityProviderException {
	}

	/**
	 * The Request only supports {@link HttpUserSessionRequest}.
	 */
	@Override
	public UserSession requestUserSession(final UserSessionRequest userSessionRequest) throws IdentityProviderException {
		// Turns the provider's redirect back to the application into a session. A parse failure, a
		// state mismatch or an authentication error is logged and yields null. Only token endpoint
		// failures (IDENTITY_PROVIDER_TOKEN_ERROR) are thrown on to the caller.
		LOG.finest("requestUserSession userSessionRequest=...");
		// Any other kind of request is rejected with IllegalArgumentException, not with
		// IdentityProviderException.
		if (userSessionRequest instanceof HttpUserSessionRequest == false)
			throw new IllegalArgumentException("only support HttpUserSessionRequest");
		final HttpUserSessionRequest httpUserSessionRequest = (HttpUserSessionRequest)userSessionRequest;
		UserSession userSession = null;
		try {
			userSession = checkAuthenticationResponse(httpUserSessionRequest.getUri());
		} catch (URISyntaxException | IdentityProviderException e) {
			LOG.log(Level.INFO, "failed to check oidp redirected uri", e);
			if(e instanceof IdentityProviderException) {
				IdentityProviderException ie = (IdentityProviderException)e;
				if(ie.isErrorCode(CoreErrorCode.IDENTITY_PROVIDER_TOKEN_ERROR)) {
					throw ie;
				}
			}
		}
		return userSession;
	}

	/**
	 * A fresh random State is stored before the URI is returned, so that extractAuthCode can later
	 * accept exactly one response carrying it. The code response type selects the
	 * authorization-code flow, and a fresh random Nonce goes with each request.
	 */
	@Override
	public URI createAuthenticationRequestURI(final String requestUrl) throws IdentityProviderException {
		LOG.info("createAuthenticationRequestURI requestUrl=" + requestUrl);
		final State authState = new State();
		authStates.add(authState);
		// The redirect URI sent here is resolved from the same request URL;
		// fetchAccessTokenByUsingAuthorizationCode must later derive an equal URI, because the
		// token endpoint compares the two.
		final AuthenticationRequest authenticationRequest = new AuthenticationRequest(
				providerMetadata.getOIDCProviderMetadataForRequestUrl(requestUrl).getAuthorizationEndpointURI(),
				new ResponseType(ResponseType.Value.CODE),
				Scope.parse(scope),
				clientID,
				postAuthenticationRedirectUri.getURIforRequestUrl(requestUrl),
				authState,
				new Nonce());
		return authenticationRequest.toURI();
	}

	/**
	 * Runs the steps in a fixed order: parse and check the state, exchange the code for tokens,
	 * fetch user info, build the session. A failure at any step throws, and no session is built.
	 */
	@Override
	public UserSession checkAuthenticationResponse(final URI responseURI) throws IdentityProviderException {
		LOG.info("checkAuthenticationResponse responseURI=" + responseURI);
		// Metadata is chosen by the response URI, so the provider's redirect must land on a URL
		// that maps to the same provider that received the authentication request.
		final OIDCProviderMetadata oidcProviderMetadata = providerMetadata.getOIDCProviderMetadataForRequestUrl(responseURI.toString());
		final AuthorizationCode authCode = extractAuthCode(responseURI);
		final OIDCTokenResponse accessTokenResponse = fetchAccessTokenByUsingAuthorizationCode(authCode, responseURI, oidcProviderMetadata);
		return createUserSession(accessTokenResponse, oidcProviderMetadata);
	}

	/**
	 * Parses the query of the provider's redirect. An error response becomes
	 * AUTHENTICATION_UNAUTHORIZED with the provider's code and description, and an unparsable URI
	 * becomes AUTHENTICATION_RESPONSE_INVALID.
	 */
	private AuthorizationCode extractAuthCode(final URI responseURI) throws IdentityProviderException {
		LOG.info("extractAuthCode responseURI=" + responseURI);
		try {
			final AuthenticationResponse authResp = AuthenticationResponseParser.parse(responseURI);
			if (authResp instanceof AuthenticationErrorResponse) {
				LOG.warning("Found AuthenticationErrorResponse");
				final ErrorObject error = ((AuthenticationErrorResponse)authResp).getErrorObject();
				throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, "Auth response error: " + error.getCode() + " - " + error.getDescription());
			}
			final AuthenticationSuccessResponse authSuccessResponse = (AuthenticationSuccessResponse)authResp;
			// Set.remove returns true only if the state was present and removes it at once, so
			// each state is accepted a single time. Replaying the same response, or a response
			// with no state or a state never issued here, fails with
			// IDENTITY_PROVIDER_AUTH_FLOW_ERROR.
			if (authSuccessResponse.getState() == null || !authStates.remove(authSuccessResponse.getState())) {
				LOG.warning("Found auth state mismatch. Received state: " + authSuccessResponse.getState());
				throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_AUTH_FLOW_ERROR, "State not valid");
			}
			return authSuccessResponse.getAuthorizationCode();
		} catch (ParseException e) {
			throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_RESPONSE_INVALID, "Failed to parse the authentication response.", e);
		}
	}

	/**
	 * The token endpoint accepts the code only if the redirect URI in this request matches the one
	 * sent with the authentication request. So theme and language parameters that came back on the
	 * response URI are copied onto the rebuilt URI.
	 */
	private OIDCTokenResponse fetchAccessTokenByUsingAuthorizationCode(final AuthorizationCode authCode, final URI responseURI, final OIDCProviderMetadata oidcProviderMetadata) throws IdentityProviderException {
		LOG.info("fetchAccessTokenByUsingAuthorizationCode authCode=" + authCode + ", responseURI=" + responseURI + ", oidcProviderMetadata=...");
		URI redirectUriToCheck = postAuthenticationRedirectUri.getURIforRequestUrl(responseURI.toString());

		// Carry the theme parameter of the response over to the redirect URI to check.
		try {
			// setParameter replaces an existing value rather than adding a second one. Any
			// exception is logged and skipped, and the token request then proceeds with the URI as
			// built so far.
			final String themeName = UriQueryUtil.getQueryParams(responseURI).get("theme");
			if (!StringUtil.isNullOrEmpty(themeName))
				redirectUriToCheck = new URIBuilder(redirectUriToCheck).setParameter("theme", themeName).build();
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Failed to perform the BPC-5215 theme hack. Should not happen, but I must catch the exceptions.", ex);
		}

		// Carry the language parameter of the response over to the redirect URI to check.
		try {
			final String language = UriQueryUtil.getQueryParams(responseURI).get("language");
			if (!StringUtil.isNullOrEmpty(language))
				redirectUriToCheck = new URIBuilder(redirectUriToCheck).setParameter("language", language).build();
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Failed to perform the BPC-5656 language hack. Should not happen, but I must catch the exceptions.", ex);
		}

		return _fetchAccessToken(
				new AuthorizationCodeGrant(authCode, redirectUriToCheck),
				oidcProviderMetadata);
	}

	private OIDCTokenResponse fetchAccessTokenByUsingRefreshToken(final RefreshToken refreshToken, final OIDCProviderMetadata oidcProviderMetadata) throws IdentityProviderException {
		LOG.info("fetchAccessTokenByUsingRefreshToken refreshToken=..., oidcProviderMetadata=...");
		return _fetchAccessToken(
				new RefreshTokenGrant(refreshToken),
				oidcProviderMetadata);
	}

	/**
	 * Shared by the code grant and the refresh grant. The client authenticates with HTTP Basic
	 * using its id and secret. Network, serialization and parse failures, as well as an error
	 * response from the provider, all become IDENTITY_PROVIDER_TOKEN_ERROR, the one code
	 * requestUserSession lets through.
	 */
	private OIDCTokenResponse _fetchAccessToken(final AuthorizationGrant tokenGrant, final OIDCProviderMetadata oidcProviderMetadata) throws IdentityProviderException {
		LOG.info("_fetchAccessToken tokenGrant=" + tokenGrant + ", oidcProviderMetadata=...");
		try {
			// Token request with the given grant, authenticated by client id and secret
			final TokenRequest tokenReq = new TokenRequest(oidcProviderMetadata.getTokenEndpointURI(), new ClientSecretBasic(clientID, clientSecret), tokenGrant);
			final HTTPRequest tokenHttpRequest = tokenReq.toHTTPRequest();
			try {
				// The trust store is applied to the request before it is sent; failing to apply it
				// stops the request with its own error code.
				BpcTrustStore.getInstance().setTo(tokenHttpRequest);
			} catch (Exception ex) {
				throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_SOLNOTOR_TRUSTSTORE_ERROR, "Failed to use the BPC trust store.", ex);
			}
			final HTTPResponse tokenHTTPResp = tokenHttpRequest.send();
			LOG.info("Token response: status " + tokenHTTPResp.getStatusCode());
			final TokenResponse tokenResponse = OIDCTokenResponseParser.parse(tokenHTTPResp);

			if (tokenResponse instanceof TokenErrorResponse) {
				LOG.info("Found TokenErrorResponse");
				final ErrorObject error = ((TokenErrorResponse)tokenResponse).getErrorObject();
				throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_TOKEN_ERROR, "Token response error: " + error.getCode() + " - " + error.getDescription());
			}
			// A successful response is cast to OIDCTokenResponse; the parser used is the OpenID
			// Connect one, so the ID token is available from the result.
			return (OIDCTokenResponse)tokenResponse;
		} catch (SerializeException | IOException e) {
			throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_TOKEN_ERROR, "Failed to perform token request.", e);
		} catch (ParseException e) {
			throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_TOKEN_ERROR, "Failed to parse the token response.", e);
		}
	}

	/**
	 * Refreshes when the access token expires within 15 seconds. It holds the sensitive data lock
	 * across the check and the refresh, so concurrent callers on the same session cannot both
	 * refresh with the same refresh token.
	 */
	public void refreshTokensWithFocusOnExpiredAccessToken(final UserSession userSession) throws IdentityProviderException {
		LOG.info("refreshTokensWithFocusOnExpiredAccessToken userSession=...");
		final Map<String, Object> sensitiveCustomData = userSession.getSensitiveCustomData();
		synchronized (sensitiveCustomData) {
			final Long tokenRequestedTimestamp = (Long)sensitiveCustomData.get(OIDC_TOKENS_REQUESTED_TIMESTAMP);
			final Number accessTokenExpiresInSec = (Number)sensitiveCustomData.get(OIDC_ACCESS_TOKEN_EXPIRES_IN_SEC);
			// Sessions from a bearer token keep no tokens, and providers may leave out expires_in.
			if (tokenRequestedTimestamp != null && accessTokenExpiresInSec != null && willTokenExpireSoon(tokenRequestedTimestamp, accessTokenExpiresInSec, 15))
				refreshAccessToken(userSession);
		}
	}

	/**
	 * Same pattern as the access-token check, but against refresh_expires_in, with a buffer of 15
	 * seconds plus the check interval. Example: interval 60 and refresh_expires_in 1800 refresh
	 * once 1800 - 75 = 1725 seconds have passed since the tokens were stored.
	 */
	public void refreshTokensWithFocusOnExpiredRefreshToken(final UserSession userSession, final long sessionCheckIntervallInSeconds) throws IdentityProviderException {
		LOG.info("refreshTokensWithFocusOnExpiredRefreshToken userSession=..., sessionCheckIntervallInSeconds=" + sessionCheckIntervallInSeconds);
		final Map<String, Object> sensitiveCustomData = userSession.getSensitiveCustomData();
		synchronized (sensitiveCustomData) {
			final Long tokenRequestedTimestamp = (Long)sensitiveCustomData.get(OIDC_TOKENS_REQUESTED_TIMESTAMP);
			final Number refreshTokenExpiresInSec = (Number)sensitiveCustomData.get(OIDC_REFRESH_TOKEN_EXPIRES_IN_SEC);
			// Sessions from a bearer token keep no tokens, and only some providers send refresh_expires_in.
			if (tokenRequestedTimestamp != null && refreshTokenExpiresInSec != null && willTokenExpireSoon(tokenRequestedTimestamp, refreshTokenExpiresInSec, 15 + sessionCheckIntervallInSeconds))
				refreshAccessToken(userSession);
		}
	}

	/**
	 * True once now plus the buffer reaches the request time plus the lifetime. Example: tokens
	 * stored at 1,000,000 ms with expires_in 300 and a buffer of 15 give true from 1,285,000 ms
	 * on. A lifetime of 0 makes it true on every call.
	 */
	private boolean willTokenExpireSoon(final long tokenRequestedTimestamp, final Number tokenExpiresInSeconds, final long bufferInSeconds) {
		return System.currentTimeMillis() + bufferInSeconds * 1000 >= tokenRequestedTimestamp + tokenExpiresInSeconds.longValue() * 1000;
	}

	/**
	 * Expects the caller to hold the sensitive data lock; both callers do. It reads the metadata
	 * and refresh token stored at login, fetches new tokens, and overwrites the stored tokens and
	 * timestamp.
	 */
	private void refreshAccessToken(final UserSession userSession) throws IdentityProviderException {
		LOG.info("refreshAccessToken userSession=...");
		final Map<String, Object> sensitiveCustomData = userSession.getSensitiveCustomData();
		final OIDCProviderMetadata oidcProviderMetadata = (OIDCProviderMetadata)sensitiveCustomData.get("oidc.providerMetadata");
		final RefreshToken refreshToken = (RefreshToken)sensitiveCustomData.get(OIDC_REFRESH_TOKEN);
		final OIDCTokenResponse tokenResponse = fetchAccessTokenByUsingRefreshToken(refreshToken, oidcProviderMetadata);
		keepTokenResponseInUserSession(userSession, tokenResponse);
	}

	protected UserSession createUserSession(final OIDCTokenResponse accessTokenResponse, final OIDCProviderMetadata oidcProviderMetadata) throws IdentityProviderException {
		LOG.info("createUserSession accessTokenResponse=..., oidcProviderMetadata=...");
		final AccessToken accessToken = accessTokenResponse.getTokens().getAccessToken();
		// session_state is read from the raw token response JSON. When the provider sends none it
		// is null, and a random UUID becomes the session id.
		String sessionId = accessTokenResponse.toJSONObject().getAsString("session_state");
		return createUserSession(accessToken, sessionId, accessTokenResponse, oidcProviderMetadata);
	}

	/**
	 * Create a user session. And additionally extracting roles, rights and organisations from
	 * claim set.
	 * 
	 * The access token is used to fetch more information about the user.
	 * Furthermore some token informations are stored in the custom/sensitive data from the user session.
	 * 
	 * As a last step we use the logged in information (roles, rights and organisations) to set to our bpc user session.
	 */
	protected UserSession createUserSession(final AccessToken accessToken, final String sessionId, final OIDCTokenResponse accessTokenResponse, final OIDCProviderMetadata oidcProviderMetadata) throws IdentityProviderException {
		LOG.info("createUserSession accessToken=..., sessionId=..., accessTokenResponse=..., oidcProviderMetadata=...");

		// Use a random session id when none is given
		final String theSessionId = StringUtil.isNullOrEmpty(sessionId) ? UUIDGenerator.randomUUID() : sessionId;

		// necessary informations
		final UserInfoSuccessResponse userInfoResponse = fetchUserInfo(accessToken, oidcProviderMetadata);
		// User info is fetched first, because it is required: the session builder below reads
		// names and email from it, and a failed fetch throws before any session exists.
		final UserInfo userInfo = extractUserInfo(userInfoResponse);
		// The ID token is only available when a token response exists; sessions built from a
		// presented access token have none.
		JWT idToken = null;
		if(accessTokenResponse != null) {
			idToken = accessTokenResponse.getTokens().toOIDCTokens().getIDToken();
		}

		// optional informations
		final Set<JWTClaimsSet> claimsSets = new HashSet<>();
		// Claims are collected from the access token if it parses as a JWT, and from the ID token.
		// An access token that is not a JWT throws here before the ID token is read, and the set
		// then stays empty.
		try {
			if(accessToken != null) { claimsSets.add(JWTParser.parse(accessToken.getValue()).getJWTClaimsSet()); }
			if(idToken != null) { claimsSets.add(idToken.getJWTClaimsSet()); }
		} catch (java.text.ParseException e) {
			LOG.log(Level.INFO, "failed to parse  token claims", e);
		}

		// create user session
		final UserSession userSession = createUserSession(
				theSessionId,
				userInfo,
				claimsSets,
				(Set<Organisation>)null,
				(Organisation)null);
		// The metadata entry also marks ownership for isOwner, and it is what refreshAccessToken
		// uses to find the token endpoint.
		userSession.getSensitiveCustomData().put("oidc.providerMetadata", oidcProviderMetadata);
		userSession.getSensitiveCustomData().put(CUSTOM_DATA_OIDC_USER_INFO, userInfo);
		userSession.getSensitiveCustomData().put(CUSTOM_DATA_OIDC_CLAIMS_SETS, claimsSets);
		// Without a token response nothing is stored under the token keys, so both refresh checks
		// find a null timestamp and never refresh such a session.
		if(accessTokenResponse != null) {
			keepTokenResponseInUserSession(userSession, accessTokenResponse);
		}
		keepUserInfoAsJWTInUserSession(userSession, userInfo, userInfoResponse);
		return userSession;
	}

	/**
	 * Builds the session object from user info and claims; it makes no network call. userInfo must
	 * not be null, because its getters are called directly. The last two arguments are null for a
	 * fresh login and set only by updateSession.
	 */
	@NotNull
	private UserSession createUserSession(
			final String sessionId,
			final UserInfo userInfo,
			final Set<JWTClaimsSet> claimsSets,
			Set<Organisation> organisationsWhichShouldBeInactive,
			Organisation explicitActiveOrganisation) {
		LOG.info("Create UserSession");
		final Date expirationDate = getSessionExpirationDate();
		Set<Role> roles = extractRoles(claimNameRoles, userInfo, claimsSets);
		Set<Organisation> organisations = extractOrganisations(claimNameOrganisations, userInfo, claimsSets);
		// In case of tenant switch ... we have to use the active organisation which was previously active organisation - this is not in the principal/claim.
		if(explicitActiveOrganisation != null) {
			organisations.add(explicitActiveOrganisation);
		}
		Set<InactiveOrganisation> inactiveOrganisations = new HashSet<>();
		// In case of a tenant-switch we have to check if other organizations habe to be inactive - the overall organizations the user has to be updated by the explicit organization.
		if(organisationsWhichShouldBeInactive != null && !organisationsWhichShouldBeInactive.isEmpty()) {
			// Each organisation to be inactive is moved out of the active set. Example: claims
			// give {default, A, B}, B is the explicit tenant, and the inactive set is {default,
			// A}, which leaves only B active.
			for(Organisation organisationWhichShouldBeInactive : organisationsWhichShouldBeInactive) {
				inactiveOrganisations.add(OrganisationFactory.getInactiveOrganisation(organisationWhichShouldBeInactive.getName()));
				organisations.remove(organisationWhichShouldBeInactive);
			}
		}
		Set<Right> rights = extractRights(claimNameRights, userInfo, claimsSets);
		Map<String,List<String>> principals = new HashMap<>(); // Principals are attributes of the user - we don't have any for now.

		final String loginName = getUsername(userInfo);

		// All three sets are built in full before the builder is called; later changes to them are
		// not part of this code.
		UserSession userSession = UserSessionImpl.UserSessionImplBuilder.newInstance()
				.withSessionId(sessionId)
				.withFirstName(userInfo.getGivenName())
				.withLastName(userInfo.getFamilyName())
				.withLoginName(loginName)
				.withEmail(userInfo.getEmailAddress())
				.withExpirationDate(expirationDate)
				.withOrganisations(organisations)
				.withInactiveOrganisations(inactiveOrganisations)
				.withRoles(roles)
				.withRights(rights)
				.withPrincipals(principals)
				.build();
		// The locale goes into plain custom data and may be null when the provider sends none.
		userSession.getCustomData().put("locale", userInfo.getLocale());
		return userSession;
	}

	/**
	 * Sends the access token to the user info endpoint with the trust store applied. A provider
	 * error answer becomes AUTHENTICATION_UNAUTHORIZED, an unparsable answer
	 * AUTHENTICATION_RESPONSE_INVALID, and a failed request IDENTITY_PROVIDER_AUTH_FLOW_ERROR.
	 */
	private UserInfoSuccessResponse fetchUserInfo(final AccessToken accessToken, final OIDCProviderMetadata oidcProviderMetadata) throws IdentityProviderException {
		LOG.info("fetchUserInfo accessToken=..., oidcProviderMetadata=...");
		try {
			// Execute a request with an access token, to obtain the user info
			final UserInfoRequest userInfoReq = new UserInfoRequest(oidcProviderMetadata.getUserInfoEndpointURI(), accessToken);
			final HTTPRequest userInfoHttpRequest = userInfoReq.toHTTPRequest();
			try {
				BpcTrustStore.getInstance().setTo(userInfoHttpRequest);
			} catch (Exception ex) {
				throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_SOLNOTOR_TRUSTSTORE_ERROR, "Failed to use the Solnotor trust store.", ex);
			}
			final HTTPResponse userInfoHTTPResp = userInfoHttpRequest.send();
			// The full response body is written to the log at INFO level, including every user
			// claim the provider returns.
			LOG.info("User info response: " + userInfoHTTPResp.getContent());
			final UserInfoResponse userInfoResponse = UserInfoResponse.parse(userInfoHTTPResp);
			if (userInfoResponse instanceof UserInfoErrorResponse) {
				LOG.info("Found UserInfoErrorResponse");
				final ErrorObject error = ((UserInfoErrorResponse)userInfoResponse).getErrorObject();
				throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, "User info response error: " + error.getCode() + " - " + error.getDescription());
			}
			return (UserInfoSuccessResponse)userInfoResponse;
		} catch (ParseException ex) {
			throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_RESPONSE_INVALID, "Failed to parse the user info response.", ex);
		} catch (SerializeException | IOException e) {
			throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_AUTH_FLOW_ERROR, "Failed to perform the user info request.", e);
		}
	}

	/**
	 * The provider may answer with plain JSON or with a JWT. For a JWT, the user info is rebuilt
	 * from its claims set. It returns null when the response carries neither, and a claims set
	 * that cannot be parsed becomes AUTHENTICATION_RESPONSE_INVALID.
	 */
	private UserInfo extractUserInfo(final UserInfoSuccessResponse userInfoSuccessResponse) throws IdentityProviderException {
		LOG.info("extractUserInfo userInfoSuccessResponse=...");
		final UserInfo userInfo;
		try {
			userInfo = userInfoSuccessResponse.getUserInfo();
			if (userInfo == null && userInfoSuccessResponse.getUserInfoJWT() != null)
				return new UserInfo(userInfoSuccessResponse.getUserInfoJWT().getJWTClaimsSet());
			return userInfo;
		} catch (java.text.ParseException ex) {
			throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_RESPONSE_INVALID, "Failed to parse the user info success response.", ex);
		}
	}

	/**
	 * Stores the tokens and their lifetimes, overwriting the previous entries on every refresh.
	 * The timestamp is taken when the response is stored, after the round trip, so expiry is
	 * measured from that moment. The caller must hold the lock or own a session not yet shared.
	 */
	private void keepTokenResponseInUserSession(final UserSession userSession, final OIDCTokenResponse accessTokenResponse) {
		LOG.info("keepTokenResponseInUserSession userSession=" + userSession + ", accessTokenResponse=...");
		final long tokensRequestedTimestamp = System.currentTimeMillis();
		// id token - JWT 
		final JWT idToken = accessTokenResponse.getOIDCTokens().getIDToken();
		// access token
		final AccessToken accessToken = accessTokenResponse.getTokens().getAccessToken();
		// expires_in and refresh_expires_in are read from the raw JSON and may be null; the
		// refresh checks then skip that token.
		final Number accessTokenExpiresInSeconds = accessTokenResponse.toJSONObject().getAsNumber("expires_in");
		// refresh token
		final RefreshToken refreshToken = accessTokenResponse.getTokens().getRefreshToken();
		final Number refreshTokenExpiresInSeconds = accessTokenResponse.toJSONObject().getAsNumber("refresh_expires_in");
		final Map<String, Object> sensitiveCustomData = userSession.getSensitiveCustomData();
		sensitiveCustomData.put(OIDC_ID_TOKEN, idToken);
		sensitiveCustomData.put(OIDC_TOKENS_REQUESTED_TIMESTAMP, tokensRequestedTimestamp);
		sensitiveCustomData.put(OIDC_ACCESS_TOKEN, accessToken);
		sensitiveCustomData.put(OIDC_ACCESS_TOKEN_EXPIRES_IN_SEC, accessTokenExpiresInSeconds);
		sensitiveCustomData.put(OIDC_REFRESH_TOKEN, refreshToken);
		sensitiveCustomData.put(OIDC_REFRESH_TOKEN_EXPIRES_IN_SEC, refreshTokenExpiresInSeconds);

		// Keep the impersonator claim of the access token, if present
		try {
			// The access token is parsed as a signed JWT only to copy an impersonator claim. A
			// JSON object claim is copied as a map into custom data. Opaque tokens or parse errors
			// are logged as warnings, and the session is still kept.
			Object impersonatorClaimObject = SignedJWT.parse(accessToken.getValue()).getJWTClaimsSet().getClaim("impersonator");
			if(impersonatorClaimObject instanceof Map) {
				userSession.getCustomData().put("impersonator", new HashMap<String, String>((Map)impersonatorClaimObject));
			} else if(impersonatorClaimObject != null) {
				LOG.severe("When you see this log message, then please inform the BPC developers that the 'impersonatorClaimObject' type has been changed and must be adjusted.");
			}
		} catch (Exception e) {
			LOG.log(Level.WARNING, "Failed to set the impersonator ... " + e.getMessage(), e);
		}
	}

	/**
	 * A user info JWT from the provider is stored as received. Otherwise the claims are wrapped in
	 * an unsigned PlainJWT and serialized, so the key holds a JWT string in both cases unless the
	 * claims cannot be converted.
	 */
	private void keepUserInfoAsJWTInUserSession(UserSession userSession, UserInfo userInfo, UserInfoSuccessResponse userInfoSuccessResponse) {
		if(userInfoSuccessResponse.getUserInfoJWT() != null) {
			userSession.getCustomData().put(OidcIdentityProvider.USER_INFO_JWT_KEY, userInfoSuccessResponse.getUserInfoJWT().serialize());
		} else {
			try {
				userSession.getCustomData().put(OidcIdentityProvider.USER_INFO_JWT_KEY, new PlainJWT(userInfo.toJWTClaimsSet()).serialize());
			} catch (ParseException e) {
				LOG.log(Level.WARNING, e.getMessage(), e);
			}
		}
	}

	/**
	 * Extrahieren der zu einem User passenden Rollen.
	 */
	private Set<Role> extractRoles(String claimNameRolesToExtract, final UserInfo userInfo, final Set<JWTClaimsSet> claimsSets) {
		// Roles are the union of the fallback handler's roles for the username and the names found
		// under the configured claim paths, each mapped through RolesFactory; duplicates collapse
		// in the set.
		LOG.info("extractRoles claimNameRolesToExtract=" + claimNameRolesToExtract + ", userInfo=...");
		final Set<Role> roles = new HashSet<>();

		// add roles from the fallback handler
		if(unsupportedIdentityProviderOperationsFallbackHandler != null) {
			roles.addAll(unsupportedIdentityProviderOperationsFallbackHandler.getUserRoles(getUsername(userInfo)));
		}

		for (final String roleName : extractFromClaim(claimNameRolesToExtract, userInfo, claimsSets)) {
			roles.add(RolesFactory.getRole(roleName));
		}

		return roles;
	}

	/**
	 * Extrahieren der zu einem User passenden Organisationen.
	 */
	private Set<Organisation> extractOrganisations(String claimNameOrganisationsToExtract, final UserInfo userInfo, final Set<JWTClaimsSet> claimsSets) {
		LOG.info("extractOrganisations claimNameOrganisationsToExtract=" + claimNameOrganisationsToExtract + ", userInfo=...");
		final Set<Organisation> organisations = new HashSet<>();
		// The default organisation is added first, so every extracted set contains it, even when
		// no claim or handler provides any organisation.
		organisations.add(OrganisationFactory.getDefaultOrganisation()); // Übrigens wird daher immer die "Default-Organisation" mitgegeben.

		// add organisations from the fallback handler
		if(unsupportedIdentityProviderOperationsFallbackHandler != null) {
			organisations.addAll(unsupportedIdentityProviderOperationsFallbackHandler.getUserOrganisations(getUsername(userInfo)));
		}

		for (final String orgName : extractFromClaim(claimNameOrganisationsToExtract, userInfo, claimsSets)) {
			organisations.add(OrganisationFactory.getOrganisation(orgName));
		}

		return organisations;
	}

	/**
	 * Extrahieren der zu einem User passenden Rights.
	 */
	private Set<Right> extractRights(String claimNameRightsToExtract, final UserInfo userInfo, final Set<JWTClaimsSet> claimsSets) {
		// Rights follow the same rule as roles: fallback handler rights for the username plus the
		// values found under the configured rights claim paths, mapped by RightFactory.
		LOG.info("extractRights claimNameRightsToExtract=" + claimNameRightsToExtract + ", userInfo=...");
		final Set<Right> rights = new HashSet<>();

		// add rights from the fallback handler
		if(unsupportedIdentityProviderOperationsFallbackHandler != null) {
			rights.addAll(unsupportedIdentityProviderOperationsFallbackHandler.getUserRights(getUsername(userInfo)));
		}

		for (final String rightName : extractFromClaim(claimNameRightsToExtract, userInfo, claimsSets)) {
			rights.add(RightFactory.getRight(rightName));
		}

		return rights;
	}

	/**
	 * Übernehmen von Werten aus der UserInfo (JSON-Structure oder Claim) oder Claims (JWT-Structure).
	 * 
	 * Mehrere Claim-Namen werden durch Komma getrennt, Unterebenen werden in Punkt-Schreibweise angegeben.
	 * Die Werte aus UserInfo und allen Claim-Sets werden gesammelt.
	 */
	protected static Set<String> extractFromClaim(String claimNameToExtract, final UserInfo userInfo, final Set<JWTClaimsSet> claimsSets) {
		// Each comma-separated claim name is split into a path, and the path is walked through the
		// user info JSON and through every claims set. A JSON array or list adds all of its
		// elements, and a string is split on commas. Any other value, or a missing step, adds
		// nothing.
		LOG.info("extractFromClaim claimNameToExtract=" + claimNameToExtract + ", userInfo=..., claimsSets=...");
		final Set<String> values = new HashSet<>();
		final List<String> claimNames = StringUtil.explode(claimNameToExtract, ",");
		// If explode returns null, for example when no claim name is configured, the empty set is
		// returned.
		if(claimNames != null) {
			for(String claimName : claimNames) {
				List<String> splittedClaimNames = ClaimNameSplitter.splitClaimNameWithDots(claimName);
				if (userInfo != null) { // Die UserInfo muss nicht vorhanden sein. Daher wird hier auf NULL gecheckt.
					// Each part of the path is looked up in the object the part before it found.
					Object current = userInfo.toJSONObject();
					// Example: path [realm_access, roles] over
					// {"realm_access":{"roles":["admin","user"]}} ends on the array and adds admin
					// and user. If a step meets a non-object, current becomes null and the walk
					// stops.
					for(String splittedClaimName : splittedClaimNames) {
						current = (current instanceof JSONObject) ? ((JSONObject)current).get(splittedClaimName) : null;
						if(current == null) { break; }
					}
					if (current instanceof JSONArray) {
						final List<String> claimValues = JSONArrayUtils.toStringList((JSONArray)current);
						values.addAll(claimValues);
					} else if (current instanceof String) {
						final List<String> claimValues = StringUtil.explode((String)current, ",");
						values.addAll(claimValues);
					}
				}
				if (claimsSets != null) {
					for (JWTClaimsSet claimSet : claimsSets) {
						Object current = claimSet.getClaims();
						for(String splittedClaimName : splittedClaimNames) {
							current = (current instanceof Map) ? ((Map)current).get(splittedClaimName) : null;
							if(current == null) { break; }
						}
						if (current instanceof List) {
							// Elements are converted with toString, so non-string entries such as
							// numbers are added as their text form.
							for (final Object roleName : (List)current)
								values.add(roleName.toString());
						} else if (current instanceof String) {
							final List<String> claimValues = StringUtil.explode((String)current, ",");
							values.addAll(claimValues);
						}
					}
				}
			}
		}
		return values;
	}

	/**
	 * Obtains the post authentication redirect {@link URI}.
	 * 
	 * @param requestUrl the request url.
	 * @return the redirect {@link URI}.
	 */
	@Override
	public URI getPostAuthenticationRedirectUri(final String requestUrl) {
		// Resolves the same redirect URI that createAuthenticationRequestURI sends for that
		// request URL.
		LOG.info("getPostAuthenticationRedirectUri requestUrl=" + requestUrl);
		return postAuthenticationRedirectUri.getURIforRequestUrl(requestUrl);
	}

	protected Date getSessionExpirationDate() {
		LOG.info("getSessionExpirationDate");
		return getSessionExpirationDateFromIdpBackendConnectionSetting();
	}

	/**
	 * Uses local time: now plus the configured minutes, returned as a Timestamp, which is a Date.
	 * Example: 30 minutes from 10:00 gives 10:30.
	 */
	protected Date getSessionExpirationDateFromIdpBackendConnectionSetting() {
		LOG.info("Using the idp backend connection session expiration value: " + sessionExpirationMinutes + " minutes");
		return Timestamp.valueOf(LocalDateTime.now().plusMinutes(sessionExpirationMinutes));
	}

	/**
	 * Tries to find a matching username for the {@link UserInfo} instance.
	 * 
	 * @param userInfo
	 * @return the username from the {@link UserInfo} instance.
	 */
	private String getUsername(final UserInfo userInfo) {
		// Falls back in order: preferred_username, then email, then a non-empty sub, then the user
		// info object's hash code as text. Example: no preferred_username but an email set gives
		// the email as the login name. The result also keys the fallback handler lookups.
		String loginName = userInfo.getPreferredUsername();
		if(loginName == null) {
			if(userInfo.getEmailAddress() != null) {
				LOG.warning("Didn't got a preferred_username from IdP - Using email address");
				loginName = userInfo.getEmailAddress();
			} else if (userInfo.getStringClaim("sub") != null && userInfo.getStringClaim("sub").length() > 0) {
				LOG.warning("Didn't got a preferred_username or email from IdP - Using sub");
				loginName = userInfo.getStringClaim("sub");
			} else {
				LOG.severe("Didn't got a any id for the user from IdP - this should never happen!");
				loginName = Integer.toString(userInfo.hashCode());
			}
		}
		return loginName;
	}

	/**
	 * Builds a session from an access token presented by a caller instead of from a login
	 * redirect. The type string chooses the token class case-insensitively: bearer, DPoP, or
	 * typeless for anything else. The session has a random id and no stored tokens, so it is never
	 * refreshed and logs out without an ID token.
	 */
	public UserSession getUserInfo(final HttpServletRequest req, String accessTokenType, final String accessToken) throws IdentityProviderException {
		LOG.info("getUserInfo req=..., accessTokenType=" + accessTokenType + ", accessToken=...");
		final AccessToken token;
		if(AccessTokenType.BEARER.getValue().equalsIgnoreCase(accessTokenType)) {
			token = new BearerAccessToken(accessToken);
		} else if(AccessTokenType.DPOP.getValue().equalsIgnoreCase(accessTokenType)) {
			token = new DPoPAccessToken(accessToken);
		} else {
			token = new TypelessAccessToken(accessToken);
		}
		final OIDCProviderMetadata oidcProviderMetadata = providerMetadata.getOIDCProviderMetadataForRequestUrl(req.getRequestURL().toString());
		return createUserSession(token, null, null, oidcProviderMetadata);
	}

	/**
	 * Only logs; no request is sent to the provider, so this never throws.
	 */
	public void performConnectionTest() throws ConnectionTestException {
		LOG.info("performConnectionTest");
	}
}
