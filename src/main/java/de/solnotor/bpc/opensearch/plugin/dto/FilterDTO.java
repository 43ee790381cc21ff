package de.solnotor.bpc.opensearch.plugin.dto;

/**
 * An index or alias whose changes the cluster plugin reports; with includeAliases, changes of the
 * indices behind the alias count too.
 */
public class FilterDTO {

    private final String indexOrAlias;
    private final boolean includeAliases;

    public FilterDTO(String indexOrAlias, boolean includeAliases) {
        this.indexOrAlias = indexOrAlias;
        this.includeAliases = includeAliases;
    }

    public String getIndexOrAlias() {
        return indexOrAlias;
    }

    @Override
    public String toString() {
        return indexOrAlias + (includeAliases ? " (with aliases)" : "");
    }
}
