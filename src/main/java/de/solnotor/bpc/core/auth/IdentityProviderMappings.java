package de.solnotor.bpc.core.auth;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The identity provider setting identityProvider_mappings: what the back end grants for a role of
 * the provider ("roles") and for a user ("users"), each as lists of "roles", "rights" and
 * "organisations", e.g. {"roles": {"admins": {"roles": ["bpcadmin"]}}}.
 */
public class IdentityProviderMappings {

    private final Map<String, Object> mappings;

    public IdentityProviderMappings(Map<String, Object> mappings) {
        this.mappings = mappings == null ? Collections.emptyMap() : mappings;
    }

    /** The names of that kind ("roles", "rights", "organisations") granted for the key of the section. */
    @SuppressWarnings("unchecked")
    public List<String> getGranted(String section, String key, String kind) {
        Object sectionMap = mappings.get(section);
        if (sectionMap instanceof Map && ((Map<String, Object>) sectionMap).get(key) instanceof Map) {
            Object granted = ((Map<String, Object>) ((Map<String, Object>) sectionMap).get(key)).get(kind);
            if (granted instanceof List) {
                return (List<String>) granted;
            }
        }
        return Collections.emptyList();
    }
}
