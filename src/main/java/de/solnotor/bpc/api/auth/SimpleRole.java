/*
 * A role known only by its name. It equals any Role implementation of the same name, so
 * collections of roles compare by name.
 */
package de.solnotor.bpc.api.auth;

/**
 * A role that equals every other role of the same name.
 */
public class SimpleRole implements Role {

    private final String name;

    public SimpleRole(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        // The name must not be null, since equals and hashCode call methods on it.
        return other instanceof Role && name.equals(((Role) other).getName());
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
