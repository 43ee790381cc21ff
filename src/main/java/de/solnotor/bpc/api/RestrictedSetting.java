package de.solnotor.bpc.api;

import de.solnotor.bpc.api.auth.Role;

import java.util.List;

/**
 * A setting that only users of certain roles may read or change.
 */
public interface RestrictedSetting extends Setting {

    boolean isReadableByRoles(List<Role> roles);

    boolean isWriteableByRoles(List<Role> roles);
}
