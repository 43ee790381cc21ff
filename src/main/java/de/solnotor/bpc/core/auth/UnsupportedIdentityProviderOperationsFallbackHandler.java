/*
 * Answers role, right and organisation lookups for users from the "users" section of the identity
 * provider's mappings. The constructor and initialize both build the mappings from the same
 * setting, so calling initialize with new configuration replaces what every later lookup sees.
 * Each getter turns every granted name into an object through the matching factory and returns it
 * in a new list.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Supplies the roles, rights and organisations of users whose identity provider does not tell
 * them, from the "users" section of the provider's identityProvider_mappings.
 */
public class UnsupportedIdentityProviderOperationsFallbackHandler {

    /**
     * Volatile so that a replacement made by initialize on one thread is seen by lookups on other
     * threads; each lookup reads the field only once.
     */
    private volatile IdentityProviderMappings mappings;

    public UnsupportedIdentityProviderOperationsFallbackHandler(ModuleConfiguration identityProviderConfiguration) {
        initialize(identityProviderConfiguration);
    }

    public void initialize(ModuleConfiguration identityProviderConfiguration) {
        // An absent setting gives a null map, which IdentityProviderMappings turns into an empty
        // one, so lookups then return empty lists instead of failing.
        mappings = new IdentityProviderMappings(identityProviderConfiguration.getSettingValue(IdentityProviderConfiguration.SETTING_MAPPINGS).asMap(null));
    }

    /**
     * A user with no entry, or whose "roles" value is not a list, gets an empty mutable list.
     */
    public Collection<Role> getUserRoles(String username) {
        List<Role> roles = new ArrayList<>();
        mappings.getGranted("users", username, "roles").forEach(name -> roles.add(RolesFactory.getRole(name)));
        return roles;
    }

    public Collection<Organisation> getUserOrganisations(String username) {
        List<Organisation> organisations = new ArrayList<>();
        mappings.getGranted("users", username, "organisations").forEach(name -> organisations.add(OrganisationFactory.getOrganisation(name)));
        return organisations;
    }

    public Collection<Right> getUserRights(String username) {
        List<Right> rights = new ArrayList<>();
        mappings.getGranted("users", username, "rights").forEach(name -> rights.add(RightFactory.getRight(name)));
        return rights;
    }
}
