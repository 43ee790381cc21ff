package de.solnotor.bpc.api.auth;

/**
 * A organisation of a user, known by its name.
 */
public interface Organisation {

    String getName();
}
