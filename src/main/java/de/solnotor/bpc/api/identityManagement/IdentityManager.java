package de.solnotor.bpc.api.identityManagement;

/**
 * An identity provider that also manages its users.
 */
public interface IdentityManager {
}
