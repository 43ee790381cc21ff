/*
 * Builds StoreItem objects from an id and a source map through one static method.
 */
package de.solnotor.bpc.core.storage;

import de.solnotor.bpc.api.storage.StoreItem;

import java.util.Map;

public final class StoreItemFactory {

    private StoreItemFactory() {
    }

    public static StoreItem create(String id, Map<String, Object> source) {
        return new StoreItem(id, source);
    }
}
