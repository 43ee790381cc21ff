/*
 * Parses a URI's raw query into an ordered map of decoded names and values.
 */
package de.solnotor.bpc.util;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class UriQueryUtil {

    private UriQueryUtil() {
    }

    /**
     * The decoded query parameters of the URI; of a repeated name, the first value.
     */
    public static Map<String, String> getQueryParams(URI uri) {
        Map<String, String> params = new LinkedHashMap<>();
        String query = uri.getRawQuery();
        if (query != null) {
            // Splitting the raw query before decoding keeps an encoded %26 inside a value from
            // splitting it.
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
                String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
                // So a=1&a=2&b gives {a=1, b=}: a name without = gets an empty value, and
                // URLDecoder turns + into a space.
                params.putIfAbsent(name, value);
            }
        }
        return params;
    }
}
