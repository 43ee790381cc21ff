package de.solnotor.bpc.api;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.idp.IdentityProvider;

/**
 * Keeps the signed-in users' sessions by session id.
 */
public interface ClientSessionManager {

    void addSession(UserSession userSession);

    /** The session of that id, or null. */
    UserSession getSession(String sessionId);

    void removeSession(String sessionId);

    /**
     * Ends every session the identity provider opened, with logout at the provider if asked.
     */
    void removeAllSessions(boolean logout, IdentityProvider identityProvider);
}
