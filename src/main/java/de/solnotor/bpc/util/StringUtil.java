package de.solnotor.bpc.util;

import java.util.Collection;
import java.util.stream.Collectors;

public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Joins the String representations of the values, with the glue between each two.
     */
    public static String implode(String glue, Collection<?> values) {
        return values.stream().map(String::valueOf).collect(Collectors.joining(glue));
    }
}
