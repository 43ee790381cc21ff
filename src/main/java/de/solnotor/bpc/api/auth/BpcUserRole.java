package de.solnotor.bpc.api.auth;

/**
 * The role every signed-in user has.
 */
public class BpcUserRole extends SimpleRole {

    public static final String NAME = "bpcuser";

    public BpcUserRole() {
        super(NAME);
    }
}
