/*
 * Tests session handling with a plain java.net.http client: sign-in, sign-out, a refused password,
 * and websocket delivery. A sign-in returns a session body and a BPC_SESSION cookie; logout needs
 * both that cookie and the X-Csrf-Token taken from the body. Websockets opened with a session
 * cookie receive the messages that ClientSessionManager sends to that session's roles, and only
 * those.
 */
package de.solnotor.bpc.core.resource;

import de.solnotor.bpc.BackendTestSupport;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.util.JsonUtil;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SessionEndpointTest {

    /**
     * One client serves the logout requests and the websocket builders of all tests.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        BackendTestSupport.start();
    }

    @AfterAll
    static void stop() throws Exception {
        BackendTestSupport.stop();
    }

    private static HttpResponse<String> login(String username, String password) throws Exception {
        return BackendTestSupport.login(username, password);
    }

    static Map<?, ?> json(HttpResponse<String> response) throws Exception {
        return JsonUtil.getInstance().convertJsonStringToPojo(response.body(), Map.class);
    }

    /**
     * The CSRF header is added only when a token is given, so the test can send a logout without
     * it.
     */
    private static HttpResponse<String> logout(String cookie, String csrfToken) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(BackendTestSupport.restUrl() + "/auth/logout"))
                .header("Cookie", cookie).POST(HttpRequest.BodyPublishers.noBody());
        if (csrfToken != null) {
            request.header("X-Csrf-Token", csrfToken);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void signInAndOutWithACookieAndTheCsrfToken() throws Exception {
        HttpResponse<String> signedIn = login("bpcadmin", "bpcadmin");
        assertEquals(200, signedIn.statusCode());
        Map<?, ?> session = json(signedIn);
        assertEquals("bpcadmin", session.get("loginName"));
        assertTrue(((List<?>) session.get("roles")).contains("bpcadmin"));
        // Only the "name=value" part before the first ";" is kept, which drops cookie attributes
        // before the cookie is sent back.
        String cookie = signedIn.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
        assertTrue(cookie.startsWith("BPC_SESSION="));

        // Without the token the logout is refused with 401, with it the logout succeeds, and
        // repeating it gives 401 because the session has ended.
        assertEquals(401, logout(cookie, null).statusCode());
        assertEquals(200, logout(cookie, (String) session.get("X-Csrf-Token")).statusCode());
        assertEquals(401, logout(cookie, (String) session.get("X-Csrf-Token")).statusCode());
    }

    /**
     * Each text frame is added to the list. The super call keeps the listener's default behaviour
     * of requesting the next message; the "last" flag is ignored, so a message split into parts
     * would be stored as pieces.
     */
    private static WebSocket openWebsocket(String cookie, List<String> received) throws Exception {
        WebSocket.Builder builder = HTTP.newWebSocketBuilder();
        if (cookie != null) {
            builder.header("Cookie", cookie);
        }
        return builder.buildAsync(URI.create(BackendTestSupport.restUrl().replace("http:", "ws:") + "/websocket"), new WebSocket.Listener() {
            @Override
            public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                received.add(data.toString());
                return WebSocket.Listener.super.onText(webSocket, data, last);
            }
        }).get(10, TimeUnit.SECONDS);
    }

    @Test
    void websocketMessagesReachTheSessionsOfTheRole() throws Exception {
        // The lists are written by websocket listener threads and read by the test thread, hence
        // copy-on-write lists.
        List<String> toAdmin = new CopyOnWriteArrayList<>();
        List<String> toUser = new CopyOnWriteArrayList<>();
        openWebsocket(login("bpcadmin", "bpcadmin").headers().firstValue("Set-Cookie").orElseThrow().split(";")[0], toAdmin);
        openWebsocket(login("bpcuser", "bpcuser").headers().firstValue("Set-Cookie").orElseThrow().split(";")[0], toUser);
        // Opening a websocket without a session cookie fails.
        assertThrows(ExecutionException.class, () -> openWebsocket(null, new ArrayList<>()));

        // The message is addressed only to the "bpcadmin" role.
        BackendTestSupport.service(ClientSessionManager.class).sendToUserRolesByWebsocketAsync(Set.of("bpcadmin"), "backupCreated", Map.of("name", "b1"));
        BackendTestSupport.awaitTrue(() -> toAdmin.size() == 1);
        Map<?, ?> message = JsonUtil.getInstance().convertJsonStringToPojo(toAdmin.get(0), Map.class);
        assertEquals("backupCreated", message.get("topic"));
        assertEquals(Map.of("name", "b1"), message.get("payload"));
        // The pause gives a wrongly routed message time to reach the user socket before the list
        // is checked for being empty.
        Thread.sleep(500);
        assertTrue(toUser.isEmpty());
    }

    @Test
    void aWrongPasswordIsRefused() throws Exception {
        HttpResponse<String> refused = login("bpcadmin", "wrong");
        // A wrong password is answered with 500 and error code 520, and no cookie is set.
        assertEquals(500, refused.statusCode());
        assertEquals(520, json(refused).get("code"));
        assertTrue(refused.headers().firstValue("Set-Cookie").isEmpty());
    }
}
