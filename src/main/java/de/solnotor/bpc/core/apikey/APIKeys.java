package de.solnotor.bpc.core.apikey;

import de.solnotor.bpc.api.Setting;

import java.util.List;
import java.util.Map;

/**
 * The _core setting apiKeys: a list of objects, each with its "key" and an "id".
 */
public final class APIKeys {

    private APIKeys() {
    }

    /**
     * Gives every key without an id the id APIKey.generateId makes of it; true when any was missing.
     */
    @SuppressWarnings("unchecked")
    public static boolean fixApiKeyIDs(Setting apiKeysSetting) {
        boolean changed = false;
        if (apiKeysSetting != null && apiKeysSetting.getValue() instanceof List) {
            for (Object entry : (List<?>) apiKeysSetting.getValue()) {
                if (entry instanceof Map) {
                    Map<String, Object> apiKey = (Map<String, Object>) entry;
                    Object id = apiKey.get("id");
                    if ((id == null || id.toString().isEmpty()) && apiKey.get("key") != null) {
                        apiKey.put("id", APIKey.generateId(apiKey.get("key").toString()));
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }
}
