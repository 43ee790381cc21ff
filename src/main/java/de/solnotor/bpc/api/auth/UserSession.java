package de.solnotor.bpc.api.auth;

import de.solnotor.bpc.api.ModuleInstance;

/**
 * The session of a signed-in user.
 */
public interface UserSession {

    boolean hasUseModuleInstanceRight(ModuleInstance moduleInstance);
}
