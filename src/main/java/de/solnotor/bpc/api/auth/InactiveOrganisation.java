package de.solnotor.bpc.api.auth;

/**
 * An organisation of the user that is not the active one; it equals the organisation of the same
 * name.
 */
public class InactiveOrganisation extends SimpleOrganisation {

    public InactiveOrganisation(String name) {
        super(name);
    }
}
