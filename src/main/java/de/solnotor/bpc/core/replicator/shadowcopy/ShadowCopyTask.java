package de.solnotor.bpc.core.replicator.shadowcopy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The index housekeeping of a shadow copy: which of an alias's indices go.
 */
public final class ShadowCopyTask {

    private ShadowCopyTask() {
    }

    /** All but the newest numberToKeep of the indices named "<alias>_<creation millis>". */
    public static List<String> getOpenSearchIndiceNamesToDelete(List<String> bpcIndexNames, int numberToKeep) {
        List<String> newestFirst = new ArrayList<>(bpcIndexNames);
        newestFirst.sort(Comparator.comparingLong((String name) -> Long.parseLong(name.substring(name.lastIndexOf('_') + 1))).reversed());
        return newestFirst.subList(Math.min(numberToKeep, newestFirst.size()), newestFirst.size());
    }
}
