/*
 * Wraps a right name in a new SimpleRight on each call.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.SimpleRight;

public final class RightFactory {

    private RightFactory() {
    }

    public static Right getRight(String name) {
        return new SimpleRight(name);
    }
}
