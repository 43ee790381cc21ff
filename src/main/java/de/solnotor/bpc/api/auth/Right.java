package de.solnotor.bpc.api.auth;

/**
 * A right of a user, known by its name.
 */
public interface Right {

    String getName();
}
