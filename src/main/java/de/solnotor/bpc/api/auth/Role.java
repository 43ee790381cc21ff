package de.solnotor.bpc.api.auth;

/**
 * A role of a user, known by its name.
 */
public interface Role {

    String getName();
}
