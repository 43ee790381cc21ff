/*
 * Collects one page of store items. start and limit are kept as given and may be null, add appends
 * items in order, and total is set separately to the count of all matches.
 */
package de.solnotor.bpc.api.storage;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of store items and how many match in all.
 */
public class StoreItems {

    private final Integer start;
    private final Integer limit;
    private long total;
    private final List<StoreItem> items = new ArrayList<>();

    public StoreItems(Integer start, Integer limit) {
        this.start = start;
        this.limit = limit;
    }

    public Integer getStart() {
        return start;
    }

    public Integer getLimit() {
        return limit;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public List<StoreItem> getItems() {
        return items;
    }

    public void add(StoreItem item) {
        items.add(item);
    }
}
