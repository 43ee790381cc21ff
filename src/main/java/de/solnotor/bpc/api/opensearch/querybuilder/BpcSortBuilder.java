/*
 * Builds the list of OpenSearch field sorts for a query, passing each field through the index
 * mapping before it is added. Instances are created only through init.
 */
package de.solnotor.bpc.api.opensearch.querybuilder;

import org.opensearch.search.sort.SortBuilder;
import org.opensearch.search.sort.SortBuilders;
import org.opensearch.search.sort.SortOrder;

import java.util.ArrayList;
import java.util.List;

/**
 * Sorts in the order they are added; a text field sorts by its raw keyword sub-field.
 */
public class BpcSortBuilder {

    private final BpcIndexMapping mapping;
    private final List<SortBuilder> sorts = new ArrayList<>();

    private BpcSortBuilder(BpcIndexMapping mapping) {
        this.mapping = mapping;
    }

    public static BpcSortBuilder init(BpcIndexMapping mapping) {
        return new BpcSortBuilder(mapping);
    }

    public BpcSortBuilder addSort(String field, String direction) {
        // Only DESC, in any case, sorts descending; null or any other direction sorts ascending.
        // unmappedType keyword lets an index that lacks the field sort without failing.
        sorts.add(SortBuilders.fieldSort(mapping.getPreferredQueryFieldForIDs(field))
                .order("DESC".equalsIgnoreCase(direction) ? SortOrder.DESC : SortOrder.ASC).unmappedType("keyword"));
        return this;
    }

    public BpcSortBuilder addSort(List<BpcDataSort> dataSorts) {
        if (dataSorts != null) {
            for (BpcDataSort sort : dataSorts) {
                addSort(sort.getField(), sort.getDirection());
            }
        }
        return this;
    }

    /** Sorts as "field[:ASC|DESC],…"; a field without a direction sorts ascending. */
    public BpcSortBuilder addSortFromCompactFormat(String sorts) {
        // For example, "name:desc, date" gives name descending, then date ascending. The split
        // limit of 2 keeps any further colons in the direction part.
        for (String sort : sorts.split(",")) {
            String[] fieldAndDirection = sort.trim().split(":", 2);
            addSort(fieldAndDirection[0].trim(), fieldAndDirection.length > 1 ? fieldAndDirection[1].trim() : "ASC");
        }
        return this;
    }

    public List<SortBuilder> build() {
        // Returns the live list, so later addSort calls change it as well.
        return sorts;
    }
}
