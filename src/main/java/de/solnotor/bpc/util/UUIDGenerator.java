/*
 * Returns random version 4 UUIDs as 36-character strings.
 */
package de.solnotor.bpc.util;

import java.util.UUID;

public final class UUIDGenerator {

    private UUIDGenerator() {
    }

    public static String randomUUID() {
        return UUID.randomUUID().toString();
    }
}
