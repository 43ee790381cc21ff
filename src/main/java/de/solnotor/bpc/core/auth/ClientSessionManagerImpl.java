/*
 * Keeps user sessions and their websocket senders in two concurrent maps keyed by session id, and
 * pushes JSON messages to the senders of sessions that hold given roles. Removing a session also
 * drops its senders. removeAllSessions clears the sessions owned by one identity provider and can
 * also log them out.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.idp.IdentityProvider;
import de.solnotor.bpc.api.exception.IdentityProviderException;

import de.solnotor.bpc.util.JsonUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClientSessionManagerImpl implements ClientSessionManager {

    private static final Logger LOG = Logger.getLogger(ClientSessionManagerImpl.class.getName());

    private final Map<String, UserSession> sessions = new ConcurrentHashMap<>();
    /**
     * For each session id, the consumers that push a text message to that session's websockets.
     */
    private final Map<String, List<Consumer<String>>> websocketSenders = new ConcurrentHashMap<>();

    @Override
    public void addSession(UserSession userSession) {
        sessions.put(userSession.getSessionId(), userSession);
    }

    @Override
    public UserSession getSession(String sessionId) {
        // ConcurrentHashMap rejects a null key, so a null id returns null here instead of
        // throwing.
        return sessionId == null ? null : sessions.get(sessionId);
    }

    @Override
    public void removeSession(String sessionId) {
        sessions.remove(sessionId);
        websocketSenders.remove(sessionId);
    }

    @Override
    public void addWebsocketSender(String sessionId, Consumer<String> sender) {
        // computeIfAbsent creates the list atomically, so the first two senders of one session
        // land in the same list.
        websocketSenders.computeIfAbsent(sessionId, id -> new CopyOnWriteArrayList<>()).add(sender);
    }

    @Override
    public void removeWebsocketSender(String sessionId, Consumer<String> sender) {
        List<Consumer<String>> senders = websocketSenders.get(sessionId);
        if (senders != null) {
            // An emptied list stays in the map until removeSession is called.
            senders.remove(sender);
        }
    }

    @Override
    public void sendToUserRolesByWebsocketAsync(Set<String> roles, String topic, Map<String, Object> payload) {
        // The message is serialized once as an object with "topic" and "payload" and reused for
        // every sender; Map.of throws on a null topic or payload.
        String message = JsonUtil.getInstance().convertPojoToJsonString(Map.of("topic", topic, "payload", payload), null);
        websocketSenders.forEach((sessionId, senders) -> {
            UserSession session = sessions.get(sessionId);
            // Senders of an id with no stored session are skipped, as are sessions without any of
            // the roles.
            if (session != null && session.hasAnyRole(roles)) {
                senders.forEach(sender -> sender.accept(message));
            }
        });
    }

    @Override
    public void removeAllSessions(boolean logout, IdentityProvider identityProvider) {
        for (UserSession session : sessions.values()) {
            // Removing entries while iterating over the values is allowed for a ConcurrentHashMap.
            if (identityProvider.isOwner(session)) {
                // The session is removed before logout, so it is gone even when logout fails.
                removeSession(session.getSessionId());
                if (logout) {
                    try {
                        identityProvider.logout(session.getSessionId());
                    } catch (IdentityProviderException ex) {
                        LOG.log(Level.WARNING, "Failed to log out the session of " + session.getLoginName(), ex);
                    }
                }
            }
        }
    }
}
