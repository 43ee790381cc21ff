package de.solnotor.bpc.core.auth.idp;

import de.solnotor.bpc.core.auth.UnsupportedIdentityProviderOperationsFallbackHandler;

/**
 * An identity provider that takes what it cannot tell about users from a fallback handler.
 */
public interface IdentityProviderWithUnsupportedOperationsFallbackHandler {

    void setUnsupportedIdentityProviderOperationsFallbackHandler(UnsupportedIdentityProviderOperationsFallbackHandler handler);

    UnsupportedIdentityProviderOperationsFallbackHandler getUnsupportedIdentityProviderOperationsFallbackHandler();
}
