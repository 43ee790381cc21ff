package de.solnotor.bpc.core.auth.oidc;

import java.util.ArrayList;
import java.util.List;

public final class ClaimNameSplitter {

    private ClaimNameSplitter() {
    }

    /**
     * The parts of a claim path: "resource_access.bpc.roles" gives resource_access, bpc and roles;
     * a dot escaped as "\." stays in its part.
     */
    public static List<String> splitClaimNameWithDots(String claimName) {
        List<String> parts = new ArrayList<>();
        StringBuilder part = new StringBuilder();
        for (int i = 0; i < claimName.length(); i++) {
            char c = claimName.charAt(i);
            if (c == '\\' && i + 1 < claimName.length() && claimName.charAt(i + 1) == '.') {
                part.append('.');
                i++;
            } else if (c == '.') {
                parts.add(part.toString().trim());
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        parts.add(part.toString().trim());
        return parts;
    }
}
