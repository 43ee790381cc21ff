package de.solnotor.bpc.api;

import java.util.List;
import java.util.Map;

/**
 * Reads a setting's value as the type the caller expects, or the default when the value is
 * missing or of another type.
 */
public class SettingValue {

    private final Object value;

    public SettingValue(Object value) {
        this.value = value;
    }

    public String asString() {
        return asString(null);
    }

    public String asString(String defaultValue) {
        return value == null ? defaultValue : value.toString();
    }

    public boolean asBoolean(boolean defaultValue) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            return Boolean.parseBoolean((String) value);
        }
        return defaultValue;
    }

    public Map<String, Object> asMap() {
        return asMap(null);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> asMap(Map<String, Object> defaultValue) {
        return value instanceof Map ? (Map<String, Object>) value : defaultValue;
    }

    public List asList(List defaultValue) {
        return value instanceof List ? (List) value : defaultValue;
    }
}
