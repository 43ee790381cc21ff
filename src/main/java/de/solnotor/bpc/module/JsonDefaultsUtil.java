package de.solnotor.bpc.module;

import de.solnotor.bpc.util.JsonUtil;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the JSON files that bundles ship, such as default settings and managed index configs.
 */
public final class JsonDefaultsUtil {

    private static final Logger LOG = Logger.getLogger(JsonDefaultsUtil.class.getName());

    private JsonDefaultsUtil() {
    }

    /**
     * The text of the bundle's entry at that path, or null when it is missing or unreadable.
     */
    public static String loadJsonFileAsString(Bundle bundle, String path) {
        URL entry = bundle.getEntry(path);
        if (entry == null) {
            return null;
        }
        try (InputStream in = entry.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Failed to read '" + path + "' of bundle " + bundle.getSymbolicName(), ex);
            return null;
        }
    }

    private static <T> T parse(String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        try {
            return JsonUtil.getInstance().convertJsonStringToPojo(json, type);
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Invalid JSON: " + ex.getMessage());
            return null;
        }
    }

    /**
     * The JSON object in the bundle's entry at that path, or null when it is missing or invalid.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> loadJsonFileAsMap(Bundle bundle, String path) {
        return parse(loadJsonFileAsString(bundle, path), Map.class);
    }

    /**
     * The JSON array in the bundle's entry at that path, or null when it is missing or invalid.
     */
    @SuppressWarnings("unchecked")
    public static List<Object> loadJsonFileAsList(Bundle bundle, String path) {
        return parse(loadJsonFileAsString(bundle, path), List.class);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> parseJsonStringAsMap(String json) {
        return parse(json, Map.class);
    }

    /**
     * The same, from the core bundle.
     */
    public static Map<String, Object> loadJsonFileAsMap(String path) {
        return loadJsonFileAsMap(FrameworkUtil.getBundle(JsonDefaultsUtil.class), path);
    }
}
