package de.solnotor.bpc.core.lookupjoins;

import de.solnotor.bpc.api.Setting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The lookup joins of a setting whose value is a list of join definitions, applied in order.
 */
public class LookupJoins {

    private final List<LookupJoin> entries = new ArrayList<>();

    public LookupJoins(Setting setting) {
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
}
