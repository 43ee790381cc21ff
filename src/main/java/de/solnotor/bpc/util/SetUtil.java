/*
 * Builds an insertion-ordered mutable set from varargs: setOf("a", "b", "a") is [a, b].
 */
package de.solnotor.bpc.util;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class SetUtil {

    private SetUtil() {
    }

    @SafeVarargs
    public static <T> Set<T> setOf(T... values) {
        return new LinkedHashSet<>(Arrays.asList(values));
    }
}
