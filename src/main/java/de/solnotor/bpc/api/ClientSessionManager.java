package de.solnotor.bpc.api;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.idp.IdentityProvider;

import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Keeps the signed-in users' sessions by session id.
 */
public interface ClientSessionManager {

    void addSession(UserSession userSession);

    /** The session of that id, or null. */
    UserSession getSession(String sessionId);

    void removeSession(String sessionId);

    /** A websocket the session's client opened: the sender delivers a text message to it. */
    void addWebsocketSender(String sessionId, Consumer<String> sender);

    void removeWebsocketSender(String sessionId, Consumer<String> sender);

    /**
     * Sends {"topic": topic, "payload": payload} to the websockets of the sessions that hold any
     * of the roles, without waiting for delivery.
     */
    void sendToUserRolesByWebsocketAsync(Set<String> roles, String topic, Map<String, Object> payload);

    /**
     * Ends every session the identity provider opened, with logout at the provider if asked.
     */
    void removeAllSessions(boolean logout, IdentityProvider identityProvider);
}
