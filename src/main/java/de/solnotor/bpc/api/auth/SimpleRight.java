/*
 * A right known only by its name. It equals any Right implementation of the same name, so
 * collections of rights compare by name.
 */
package de.solnotor.bpc.api.auth;

/**
 * A right that equals every other right of the same name.
 */
public class SimpleRight implements Right {

    private final String name;

    public SimpleRight(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        // The name must not be null, since equals and hashCode call methods on it.
        return other instanceof Right && name.equals(((Right) other).getName());
    }

    @Override
    public int hashCode() {
        // Hashing the name keeps hashCode consistent with the name-based equals.
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
