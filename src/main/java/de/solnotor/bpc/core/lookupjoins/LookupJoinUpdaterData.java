package de.solnotor.bpc.core.lookupjoins;

import java.util.Set;

/**
 * What one lookup joins refresh works on: the target index, its lookup joins and the key fields
 * whose lookups are looked up again.
 */
public class LookupJoinUpdaterData {

    private final String index;
    private final LookupJoins lookupJoins;
    private final Set<String> keyFields;

    public LookupJoinUpdaterData(String index, LookupJoins lookupJoins, Set<String> keyFields) {
        this.index = index;
        this.lookupJoins = lookupJoins;
        this.keyFields = keyFields;
    }

    public String getIndex() {
        return index;
    }

    public LookupJoins getLookupJoins() {
        return lookupJoins;
    }

    public Set<String> getKeyFields() {
        return keyFields;
    }

    @Override
    public String toString() {
        return "LookupJoinUpdaterData{index=" + index + ", keyFields=" + keyFields + '}';
    }
}
