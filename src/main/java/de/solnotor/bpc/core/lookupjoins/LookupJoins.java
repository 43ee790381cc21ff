/*
 * Holds the LookupJoin objects built from one setting's list value, in list order, and finds the
 * joins that apply by key field or by lookup index. Caches are cleared by key field, so all joins
 * that share a key field are cleared together.
 */
package de.solnotor.bpc.core.lookupjoins;

import de.solnotor.bpc.api.Setting;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The lookup joins of a setting whose value is a list of join definitions, applied in order.
 */
public class LookupJoins {

    private final List<LookupJoin> entries = new ArrayList<>();

    public LookupJoins(Setting setting) {
        // A null setting or a non-list value gives no joins rather than an error. Each element is
        // cast to a map unchecked.
        if (setting != null && setting.getValue() instanceof List) {
            for (Object definition : (List<?>) setting.getValue()) {
                entries.add(new LookupJoin((Map<String, Object>) definition));
            }
        }
    }

    public boolean hasEntries() {
        return !entries.isEmpty();
    }

    public List<LookupJoin> getEntries() {
        return entries;
    }

    public Set<String> getKeyFields() {
        return getKeyFields(entries);
    }

    public static Set<String> getKeyFields(List<LookupJoin> lookupJoins) {
        // LinkedHashSet keeps the join order and drops repeats; two joins on field a give a single
        // entry.
        Set<String> keyFields = new LinkedHashSet<>();
        for (LookupJoin lookupJoin : lookupJoins) {
            keyFields.add(lookupJoin.getKeyField());
        }
        return keyFields;
    }

    public void clearCaches() {
        clearCaches(getKeyFields());
    }

    /** Clears the cached lookups of the joins on these key fields. */
    public void clearCaches(Set<String> keyFields) {
        for (LookupJoin lookupJoin : entries) {
            if (keyFields.contains(lookupJoin.getKeyField())) {
                lookupJoin.clearCache();
            }
        }
    }

    /**
     * When several joins share the key field, the first in list order wins; null when none
     * matches.
     */
    public LookupJoin getLookupJoinByKeyField(String keyField) {
        for (LookupJoin lookupJoin : entries) {
            if (lookupJoin.getKeyField().equals(keyField)) {
                return lookupJoin;
            }
        }
        return null;
    }

    /** The joins that look up in one of these indices or aliases. */
    public List<LookupJoin> getLookupJoinsByLookupIndex(Set<String> indexAndAliasNames) {
        List<LookupJoin> lookupJoins = new ArrayList<>();
        for (LookupJoin lookupJoin : entries) {
            // Names are compared exactly, so a wildcard or pattern in a join's lookupIndex is not
            // expanded.
            if (indexAndAliasNames.contains(lookupJoin.getLookupIndex())) {
                lookupJoins.add(lookupJoin);
            }
        }
        return lookupJoins;
    }
}
