package de.solnotor.bpc.api.auth.idp;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.jaas.BpcCallbackHandler;
import de.solnotor.bpc.api.exception.IdentityProviderException;

/**
 * Signs users in and keeps their sessions valid.
 */
public interface IdentityProvider {

    /** True when the session was opened by this provider. */
    boolean isOwner(UserSession userSession);

    /** The session, refreshed if needed; null when it is no longer valid. */
    UserSession checkSession(UserSession userSession, long sessionCheckIntervalInSeconds) throws IdentityProviderException;

    /** The new session; null when the provider does not sign in with a password. */
    UserSession login(String tenant, String username, String password) throws IdentityProviderException;

    UserSession login(BpcCallbackHandler bpcCallbackHandler) throws IdentityProviderException;

    /** The session with another active organisation; null when the user does not have it. */
    UserSession updateSession(UserSession oldSession, String newTenant) throws IdentityProviderException;

    void logout(String sessionId) throws IdentityProviderException;

    boolean canUpdateUserPasswords() throws IdentityProviderException;

    void updateUserPassword(String userName, String oldPassword, String newPassword) throws IdentityProviderException;

    void destroy();
}
