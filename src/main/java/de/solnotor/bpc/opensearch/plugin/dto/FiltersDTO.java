package de.solnotor.bpc.opensearch.plugin.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * The filters a back end registers with the cluster plugin.
 */
public class FiltersDTO {

    private final List<FilterDTO> filters = new ArrayList<>();

    public void addFilter(FilterDTO filter) {
        filters.add(filter);
    }

    public List<FilterDTO> getFilters() {
        return filters;
    }

    @Override
    public String toString() {
        return filters.toString();
    }
}
