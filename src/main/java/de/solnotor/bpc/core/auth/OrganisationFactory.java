/*
 * Creates organisation objects from names. Each call returns a new instance, including the default
 * and inactive ones.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.auth.InactiveOrganisation;
import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.SimpleOrganisation;

public final class OrganisationFactory {

    /** The organisation every user belongs to. */
    public static final String DEFAULT_ORGANISATION_NAME = "default";

    private OrganisationFactory() {
    }

    public static Organisation getOrganisation(String name) {
        return new SimpleOrganisation(name);
    }

    public static Organisation getDefaultOrganisation() {
        return getOrganisation(DEFAULT_ORGANISATION_NAME);
    }

    public static InactiveOrganisation getInactiveOrganisation(String name) {
        return new InactiveOrganisation(name);
    }
}
