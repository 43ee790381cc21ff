/*
 * Adds role checks to a plain setting: each check passes when any of the caller's role names is in
 * the matching list.
 */
package de.solnotor.bpc.module.simple;

import de.solnotor.bpc.api.RestrictedSetting;
import de.solnotor.bpc.api.auth.Role;

import java.util.List;

/**
 * A setting that only the named roles may read or change; no list means no restriction.
 */
public class SimpleRestrictedSettingImpl extends SimpleSettingImpl implements RestrictedSetting {

    private final List<String> readableByRoles;
    private final List<String> writeableByRoles;

    public SimpleRestrictedSettingImpl(String name, Object value, List<String> readableByRoles, List<String> writeableByRoles) {
        super(name, value);
        this.readableByRoles = readableByRoles;
        this.writeableByRoles = writeableByRoles;
    }

    public SimpleRestrictedSettingImpl(SimpleRestrictedSettingImpl setting) {
        super(setting);
        this.readableByRoles = setting.readableByRoles;
        // The copy holds the same list objects as the source rather than copies of them.
        this.writeableByRoles = setting.writeableByRoles;
    }

    private static boolean anyRoleIn(List<String> allowedRoles, List<Role> roles) {
        // A null allowed list passes even an empty role list; otherwise an empty role list fails,
        // and names match exactly, so roles [admin, user] pass the list [user].
        return allowedRoles == null || roles.stream().anyMatch(role -> allowedRoles.contains(role.getName()));
    }

    @Override
    public boolean isReadableByRoles(List<Role> roles) {
        return anyRoleIn(readableByRoles, roles);
    }

    @Override
    public boolean isWriteableByRoles(List<Role> roles) {
        return anyRoleIn(writeableByRoles, roles);
    }
}
