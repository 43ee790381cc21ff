package de.solnotor.bpc.api.auth;

/**
 * An organisation that equals every other organisation, active or inactive, of the same name.
 */
public class SimpleOrganisation implements Organisation {

    private final String name;

    public SimpleOrganisation(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Organisation && name.equals(((Organisation) other).getName());
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
