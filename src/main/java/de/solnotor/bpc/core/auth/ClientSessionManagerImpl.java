package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.idp.IdentityProvider;
import de.solnotor.bpc.api.exception.IdentityProviderException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClientSessionManagerImpl implements ClientSessionManager {

    private static final Logger LOG = Logger.getLogger(ClientSessionManagerImpl.class.getName());

    private final Map<String, UserSession> sessions = new ConcurrentHashMap<>();

    @Override
    public void addSession(UserSession userSession) {
        sessions.put(userSession.getSessionId(), userSession);
    }

    @Override
    public UserSession getSession(String sessionId) {
        return sessionId == null ? null : sessions.get(sessionId);
    }

    @Override
    public void removeSession(String sessionId) {
        sessions.remove(sessionId);
    }

    @Override
    public void removeAllSessions(boolean logout, IdentityProvider identityProvider) {
        for (UserSession session : sessions.values()) {
            if (identityProvider.isOwner(session)) {
                sessions.remove(session.getSessionId());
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
