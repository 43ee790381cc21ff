package de.solnotor.bpc.util;

import java.util.Dictionary;
import java.util.Hashtable;

public final class DictionaryUtil {

    private DictionaryUtil() {
    }

    /**
     * A dictionary of the given keys and values, alternating; null values are left out, since a
     * Dictionary cannot hold them.
     */
    public static Dictionary<String, Object> dictionaryOf(Object... keysAndValues) {
        Dictionary<String, Object> dictionary = new Hashtable<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                dictionary.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        return dictionary;
    }
}
