/*
 * Collects the data source names of one DatabaseManager update in four lists. Callers fill them
 * through the getters, and toString prints all four.
 */
package de.solnotor.bpc.api.db;

import java.util.ArrayList;
import java.util.List;

/**
 * Which data sources an update created, changed, kept and removed.
 */
public class PaxJdbcConfigurationUpdatedInfo {

    private final List<String> created = new ArrayList<>();
    private final List<String> updated = new ArrayList<>();
    private final List<String> unchanged = new ArrayList<>();
    private final List<String> removed = new ArrayList<>();

    /**
     * Returns the list itself, not a copy, so adding to it records a name.
     */
    public List<String> getCreated() {
        return created;
    }

    public List<String> getUpdated() {
        return updated;
    }

    public List<String> getUnchanged() {
        return unchanged;
    }

    public List<String> getRemoved() {
        return removed;
    }

    @Override
    public String toString() {
        // For example, this prints "created=[a], updated=[], unchanged=[b], removed=[]".
        return "created=" + created + ", updated=" + updated + ", unchanged=" + unchanged + ", removed=" + removed;
    }
}
