/*
 * Builds and reads String-keyed maps: varargs construction, prefix filtering and typed reads with
 * defaults.
 */
package de.solnotor.bpc.util;

import java.util.HashMap;
import java.util.Map;

public final class MapUtil {

    private MapUtil() {
    }

    /**
     * A mutable map of the given keys and values, alternating: mapOf("a", 1, "b", 2).
     */
    public static Map<String, Object> mapOf(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        // An odd count drops the last key, a non-String key throws ClassCastException, and the
        // HashMap keeps no order.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** The entries whose key starts with the prefix. */
    public static Map<String, Object> getEntriesWithKeyPrefix(Map<String, Object> map, String prefix) {
        Map<String, Object> entries = new HashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                // Only the map is new; the values are the same objects as in the source.
                entries.put(entry.getKey(), entry.getValue());
            }
        }
        return entries;
    }

    public static Object getValueAsObject(Map<String, ?> map, String key, Object defaultValue) {
        Object value = map == null ? null : map.get(key);
        // A stored null and a missing key both give the default, as does a null map.
        return value == null ? defaultValue : value;
    }

    public static String getValueAsString(Map<String, ?> map, String key, String defaultValue) {
        Object value = getValueAsObject(map, key, null);
        return value == null ? defaultValue : value.toString();
    }

    /**
     * Numbers and numeric strings are read; anything else gives the default.
     */
    public static long getValueAsLong(Map<String, ?> map, String key, long defaultValue) {
        Object value = getValueAsObject(map, key, null);
        if (value instanceof Number) {
            // Fractions are cut toward zero: 3.7 gives 3.
            return ((Number) value).longValue();
        }
        try {
            // Trimmed before parsing, so " 42 " gives 42, while "3.7" or "abc" fail to parse and
            // fall back to the default.
            return value == null ? defaultValue : Long.parseLong(value.toString().trim());
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    public static int getValueAsInt(Map<String, ?> map, String key, int defaultValue) {
        // The cast keeps the low 32 bits: 4294967297 becomes 1.
        return (int) getValueAsLong(map, key, defaultValue);
    }
}
