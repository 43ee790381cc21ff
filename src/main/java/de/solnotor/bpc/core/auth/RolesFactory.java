/*
 * Maps role names to role objects. The two reserved names always return the same shared admin and
 * user role instances; any other name gets a new SimpleRole.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.auth.BpcAdminRole;
import de.solnotor.bpc.api.auth.BpcUserRole;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.SimpleRole;

public final class RolesFactory {

    private static final BpcAdminRole BPC_ADMIN_ROLE = new BpcAdminRole();
    private static final BpcUserRole BPC_USER_ROLE = new BpcUserRole();

    private RolesFactory() {
    }

    public static Role getBpcAdminRole() {
        return BPC_ADMIN_ROLE;
    }

    public static Role getBpcUserRole() {
        return BPC_USER_ROLE;
    }

    public static Role getRole(String name) {
        // The comparison is exact and case-sensitive. A null name matches neither reserved name
        // and becomes new SimpleRole(null).
        if (BpcAdminRole.NAME.equals(name)) {
            return BPC_ADMIN_ROLE;
        }
        if (BpcUserRole.NAME.equals(name)) {
            return BPC_USER_ROLE;
        }
        return new SimpleRole(name);
    }
}
