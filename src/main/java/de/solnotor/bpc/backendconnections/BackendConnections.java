/*
 * Static helpers that find a backend connection instance by id in the backendconnection module and
 * wrap it as an identity provider configuration.
 */
package de.solnotor.bpc.backendconnections;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.core.auth.IdentityProviderConfiguration;
import de.solnotor.bpc.util.StringUtil;

/**
 * Reads the backendconnection instances of type identity_provider.
 */
public final class BackendConnections {

    private BackendConnections() {
    }

    /**
     * The identity provider of that backend connection; null when no id is given.
     */
    public static IdentityProviderConfiguration getIdentityProviderConfiguration(ModuleManager moduleManager, String backendConnectionId)
            throws ModuleNotFoundException, ModuleInstanceNotFoundException {
        // A null or empty id means no connection is chosen, so the module manager is not asked at
        // all.
        if (StringUtil.isNullOrEmpty(backendConnectionId)) {
            return null;
        }
        // The module registered under MODULE_ID is cast to InstantiableModule to reach its
        // instances, and failed lookups pass out as the declared exceptions.
        InstantiableModule module = (InstantiableModule) moduleManager.getModuleById(BackendConnectionsModule.MODULE_ID);
        return new IdentityProviderConfiguration(module.getModuleInstanceById(backendConnectionId));
    }

    public static ModuleConfiguration getModuleConfigurationOfIdentityProvider(ModuleManager moduleManager, String backendConnectionId)
            throws ModuleNotFoundException, ModuleInstanceNotFoundException {
        IdentityProviderConfiguration configuration = getIdentityProviderConfiguration(moduleManager, backendConnectionId);
        // Passes on the null of an absent id instead of dereferencing it.
        return configuration == null ? null : configuration.getModuleConfiguration();
    }
}
