/*
 * Wraps one ObjectMapper with Jackson's defaults, shared by every caller of the singleton, for
 * writing JSON strings, reading them into a class and converting objects to maps.
 */
package de.solnotor.bpc.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

/**
 * Converts between objects and JSON with one shared Jackson ObjectMapper.
 */
public final class JsonUtil {

    private static final JsonUtil INSTANCE = new JsonUtil();

    private final ObjectMapper objectMapper = new ObjectMapper();

    private JsonUtil() {
    }

    public static JsonUtil getInstance() {
        return INSTANCE;
    }

    public String convertPojoToJsonString(Object pojo) throws IOException {
        return objectMapper.writeValueAsString(pojo);
    }

    /**
     * The JSON of the object, or the fallback when it cannot be written.
     */
    public String convertPojoToJsonString(Object pojo, String fallback) {
        try {
            return convertPojoToJsonString(pojo);
        } catch (IOException ex) {
            // Any IOException, Jackson's processing errors included, yields the fallback, which
            // may itself be null.
            return fallback;
        }
    }

    public <T> T convertJsonStringToPojo(String json, Class<T> type) throws IOException {
        return objectMapper.readValue(json, type);
    }

    public Map<String, Object> convertPojoToMap(Object pojo) {
        // The object must write as a JSON object; otherwise convertValue throws
        // IllegalArgumentException, which is not caught here. A null object gives null.
        return objectMapper.convertValue(pojo, new TypeReference<Map<String, Object>>() {});
    }
}
