/*
 * A bean for one sort entry, filled from JSON through the no-argument constructor and the setters;
 * direction is ascending unless it is set.
 */
package de.solnotor.bpc.api.opensearch.querybuilder;

/**
 * A sort by one field: {"field": ..., "direction": "ASC" | "DESC"}.
 */
public class BpcDataSort {

    private String field;
    /**
     * Case is not checked here. BpcSortBuilder treats anything other than DESC, in any case, as
     * ascending.
     */
    private String direction = "ASC";

    public BpcDataSort() {
    }

    public BpcDataSort(String field, String direction) {
        this.field = field;
        this.direction = direction;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    @Override
    public String toString() {
        return field + " " + direction;
    }
}
