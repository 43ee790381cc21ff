package de.solnotor.bpc.api;

import java.util.Collection;
import java.util.Map;

/**
 * A query stored in an index in the field _percolator_query: the clients of its roles are told
 * when documents that match it are written or deleted.
 */
public class Percolator {

    private final String id;
    private final Map<String, Object> query;
    private final Collection<String> roles;

    public Percolator(String id, Map<String, Object> query, Collection<String> roles) {
        this.id = id;
        this.query = query;
        this.roles = roles;
    }

    public String getId() {
        return id;
    }

    public Map<String, Object> getQuery() {
        return query;
    }

    public Collection<String> getRoles() {
        return roles;
    }
}
