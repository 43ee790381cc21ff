package de.solnotor.bpc.api;

import java.util.Collections;
import java.util.Map;

/**
 * What a default setting declares besides its name and value, such as "_schema", the JSON schema
 * file of its value.
 */
public class SettingCustomFields {

    private final Map<String, Object> fields;

    public SettingCustomFields(Map<String, Object> fields) {
        this.fields = fields == null ? Collections.emptyMap() : fields;
    }

    public String getStringValue(String name) {
        Object value = fields.get(name);
        return value == null ? null : value.toString();
    }

    public Map<String, Object> asMap() {
        return fields;
    }
}
