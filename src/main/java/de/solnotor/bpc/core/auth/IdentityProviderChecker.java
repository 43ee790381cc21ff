package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.Checker;
import de.solnotor.bpc.core.CoreModule;

/**
 * Tries every minute to start the configured identity provider while there is none.
 */
public class IdentityProviderChecker extends Checker {

    private final CoreModule coreModule;

    public IdentityProviderChecker(CoreModule coreModule) {
        super("bpc-identity-provider-checker", 60);
        this.coreModule = coreModule;
    }

    @Override
    protected void check() {
        if (coreModule.shouldTryToRefreshIdentityProvider()) {
            coreModule.refreshIdentityProvider();
        }
    }
}
