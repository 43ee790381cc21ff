package de.solnotor.bpc.api.auth.idp;

/**
 * What an identity provider needs to open a session, such as the redirect back from its sign-in
 * page.
 */
public interface UserSessionRequest {
}
