package de.solnotor.bpc.api.identityManagement;

/**
 * The identity manager of identity providers that manage no users.
 */
public final class IdentityManagerPlaceholder implements IdentityManager {

    private static final IdentityManagerPlaceholder INSTANCE = new IdentityManagerPlaceholder();

    private IdentityManagerPlaceholder() {
    }

    public static IdentityManager getInstance() {
        return INSTANCE;
    }
}
