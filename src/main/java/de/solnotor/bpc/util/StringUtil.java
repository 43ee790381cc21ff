package de.solnotor.bpc.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * The parts between the separators, trimmed, without empty ones; null for null.
     */
    public static List<String> explode(String value, String separator) {
        if (value == null) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        for (String part : value.split(Pattern.quote(separator))) {
            if (!part.trim().isEmpty()) {
                parts.add(part.trim());
            }
        }
        return parts;
    }

    /**
     * Joins two parts with exactly one separator between them: glue("a/", "/b", '/') is "a/b".
     */
    public static String glue(String first, String second, char separator) {
        String head = first;
        while (head.endsWith(String.valueOf(separator))) {
            head = head.substring(0, head.length() - 1);
        }
        String tail = second;
        while (tail.startsWith(String.valueOf(separator))) {
            tail = tail.substring(1);
        }
        return head + separator + tail;
    }

    /**
     * Joins the String representations of the values, with the glue between each two.
     */
    public static String implode(String glue, Collection<?> values) {
        return values.stream().map(String::valueOf).collect(Collectors.joining(glue));
    }

    public static String implode(String glue, Object[] values) {
        return implode(glue, List.of(values));
    }
}
