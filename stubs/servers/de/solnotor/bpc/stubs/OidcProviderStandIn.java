/*
 * Serves the OpenID Connect endpoints from in-memory maps so a client can run the code flow
 * without a real provider. Authorize hands out a one-time code, token trades a code or refresh
 * token for new tokens, and userinfo looks up the bearer token. Unlike a real provider, it asks
 * for no credentials, keeps no session and checks no redirect URIs, scopes or nonces.
 */
package de.solnotor.bpc.stubs;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minidev.json.JSONObject;

/**
 * Stand-in for an OpenID Connect provider (a sign-in service), on loopback, for tests and tries.
 * It serves discovery, authorize (signs in the user named by login_hint, or the first user, at
 * once), token (authorization_code and refresh_token, client secret basic), userinfo and
 * end_session. Its tokens are JWTs signed with a random key; the back end only parses them. A
 * user's claims go into the userinfo answer and the access token.
 */
public final class OidcProviderStandIn implements AutoCloseable {

    private final HttpServer server;
    private final String issuer;
    private final String clientId;
    private final String clientSecret;
    private final byte[] signingKey = new byte[32];
    private final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    private final Map<String, String> userByCode = new ConcurrentHashMap<>();
    private final Map<String, String> userByRefreshToken = new ConcurrentHashMap<>();
    private final Map<String, String> userByAccessToken = new ConcurrentHashMap<>();
    private volatile int accessTokenLifetimeInSeconds = 300;

    public OidcProviderStandIn(int port, String clientId, String clientSecret) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        new SecureRandom().nextBytes(signingKey);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        issuer = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/.well-known/openid-configuration", this::discovery);
        server.createContext("/authorize", this::authorize);
        server.createContext("/token", this::token);
        server.createContext("/userinfo", this::userInfo);
        server.createContext("/logout", this::endSession);
        server.start();
    }

    public String getIssuer() {
        return issuer;
    }

    /** Adds a user with the claims the provider tells about it; "sub" and "preferred_username" are the name. */
    public synchronized void addUser(String name, Map<String, Object> claims) {
        Map<String, Object> all = new LinkedHashMap<>(claims);
        all.putIfAbsent("sub", name);
        all.putIfAbsent("preferred_username", name);
        users.put(name, all);
    }

    public void setAccessTokenLifetimeInSeconds(int seconds) {
        accessTokenLifetimeInSeconds = seconds;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, Map<String, Object> json) throws IOException {
        byte[] body = new JSONObject(json).toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private void discovery(HttpExchange exchange) throws IOException {
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("issuer", issuer);
        metadata.put("authorization_endpoint", issuer + "/authorize");
        metadata.put("token_endpoint", issuer + "/token");
        metadata.put("userinfo_endpoint", issuer + "/userinfo");
        metadata.put("end_session_endpoint", issuer + "/logout");
        // No /jwks context exists, so this advertised URL answers 404. The HS256 key is also
        // random, where a real provider keys that algorithm with the client secret.
        metadata.put("jwks_uri", issuer + "/jwks");
        metadata.put("response_types_supported", new String[]{"code"});
        metadata.put("subject_types_supported", new String[]{"public"});
        metadata.put("id_token_signing_alg_values_supported", new String[]{"HS256"});
        send(exchange, 200, metadata);
    }

    private synchronized void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
        String user = params.containsKey("login_hint") ? params.get("login_hint") : users.keySet().iterator().next();
        String redirectUri = params.get("redirect_uri");
        if (!clientId.equals(params.get("client_id")) || !users.containsKey(user) || redirectUri == null) {
            send(exchange, 400, Map.of("error", "invalid_request"));
            return;
        }
        String code = UUID.randomUUID().toString();
        userByCode.put(code, user);
        redirect(exchange, redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code
                + "&state=" + URLEncoder.encode(params.getOrDefault("state", ""), StandardCharsets.UTF_8)
                + "&session_state=" + UUID.randomUUID());
    }

    private synchronized void token(HttpExchange exchange) throws IOException {
        String expectedAuthorization = "Basic " + Base64.getEncoder().encodeToString((clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
        if (!expectedAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, Map.of("error", "invalid_client"));
            return;
        }
        Map<String, String> form = query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        // Unlike a real provider, the code is bound to neither the redirect URI nor a PKCE
        // verifier. Each refresh token is removed on use, so it works only once.
        String user = "authorization_code".equals(form.get("grant_type")) ? userByCode.remove(form.get("code"))
                : "refresh_token".equals(form.get("grant_type")) ? userByRefreshToken.remove(form.get("refresh_token")) : null;
        if (user == null) {
            send(exchange, 400, Map.of("error", "invalid_grant"));
            return;
        }
        try {
            String accessToken = jwt(user, users.get(user), accessTokenLifetimeInSeconds);
            String refreshToken = UUID.randomUUID().toString();
            userByAccessToken.put(accessToken, user);
            userByRefreshToken.put(refreshToken, user);
            Map<String, Object> response = new LinkedHashMap<>();
            response.put("access_token", accessToken);
            response.put("token_type", "Bearer");
            response.put("expires_in", accessTokenLifetimeInSeconds);
            response.put("refresh_token", refreshToken);
            response.put("refresh_expires_in", accessTokenLifetimeInSeconds);
            response.put("id_token", jwt(user, Map.of("aud", clientId), accessTokenLifetimeInSeconds));
            response.put("session_state", UUID.randomUUID().toString());
            send(exchange, 200, response);
        } catch (JOSEException ex) {
            send(exchange, 500, Map.of("error", "server_error"));
        }
    }

    private String jwt(String user, Map<String, Object> claims, int lifetimeInSeconds) throws JOSEException {
        JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder().issuer(issuer).subject(user).issueTime(new Date())
                .expirationTime(new Date(System.currentTimeMillis() + lifetimeInSeconds * 1000L)).jwtID(UUID.randomUUID().toString());
        claims.forEach((name, value) -> {
            if (!"sub".equals(name)) {
                builder.claim(name, value);
            }
        });
        SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), builder.build());
        jwt.sign(new MACSigner(signingKey));
        return jwt.serialize();
    }

    private void userInfo(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        // This map keeps access tokens past their exp, so userinfo still accepts them, where a
        // real provider rejects expired tokens.
        String user = authorization == null ? null : userByAccessToken.get(authorization.replaceFirst("(?i)^(Bearer|DPoP) ", ""));
        if (user == null) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer error=\"invalid_token\"");
            send(exchange, 401, Map.of("error", "invalid_token"));
            return;
        }
        send(exchange, 200, users.get(user));
    }

    private void endSession(HttpExchange exchange) throws IOException {
        // Ends no session, revokes no tokens and follows any redirect URI unchecked.
        String postLogoutRedirectUri = query(exchange.getRequestURI().getRawQuery()).get("post_logout_redirect_uri");
        if (postLogoutRedirectUri == null) {
            send(exchange, 200, Map.of("logged_out", true));
        } else {
            redirect(exchange, postLogoutRedirectUri);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Runs on port 8180 with client bpc / bpc-secret and the user anna (role bpcadmin). */
    public static void main(String[] args) throws Exception {
        OidcProviderStandIn provider = new OidcProviderStandIn(8180, "bpc", "bpc-secret");
        provider.addUser("anna", Map.of("email", "anna@example.org", "resource_access", Map.of("bpc", Map.of("roles", new String[]{"bpcadmin"}))));
        System.out.println("OpenID provider stand-in on " + provider.getIssuer());
        Thread.currentThread().join();
    }
}
