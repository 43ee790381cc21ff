package de.solnotor.bpc.api.storage;

import de.solnotor.bpc.api.storage.exception.StoreItemJsonException;
import de.solnotor.bpc.util.JsonUtil;

import java.io.IOException;
import java.util.Map;

/**
 * One item of a store: its id and its JSON document. "readRestriction" ({"user", "organisations",
 * "roles", "rights"}) limits who may read it.
 */
public class StoreItem {

    private final String id;
    private final Map<String, Object> data;

    public StoreItem(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public String asJsonString() throws StoreItemJsonException {
        try {
            return JsonUtil.getInstance().convertPojoToJsonString(data);
        } catch (IOException ex) {
            throw new StoreItemJsonException(id, ex);
        }
    }
}
