/*
 * Grants a session the roles, rights and organisations that the "roles" section of the mappings
 * lists for each role the session already has. It writes into the three sets passed in, so the
 * caller's sets change in place.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;

import java.util.ArrayList;
import java.util.Set;

/**
 * Adds to a session what the mappings grant for the roles it has.
 */
public class IdentityProviderMappingsApplyer {

    private final Set<Organisation> organisations;
    private final Set<Role> roles;
    private final Set<Right> rights;

    public IdentityProviderMappingsApplyer(Set<Organisation> organisations, Set<Role> roles, Set<Right> rights) {
        this.organisations = organisations;
        this.roles = roles;
        this.rights = rights;
    }

    public void applyIdentityProviderMappings(IdentityProviderMappings mappings) {
        // Iterating over a copy avoids modifying the set being looped over, and roles added in
        // this pass are not expanded. So if admins grants bpcadmin and bpcadmin has its own entry,
        // that entry is not applied.
        for (Role role : new ArrayList<>(roles)) {
            mappings.getGranted("roles", role.getName(), "roles").forEach(name -> roles.add(RolesFactory.getRole(name)));
            mappings.getGranted("roles", role.getName(), "rights").forEach(name -> rights.add(RightFactory.getRight(name)));
            mappings.getGranted("roles", role.getName(), "organisations").forEach(name -> organisations.add(OrganisationFactory.getOrganisation(name)));
        }
    }
}
