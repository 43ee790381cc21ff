package de.solnotor.bpc.opensearch.plugin.dto;

import java.util.Collection;

/**
 * An operation on indices that the cluster plugin saw: the names of the indices and their aliases.
 */
public class IndexOperationDTO {

    private final Collection<String> indexAndAliasNames;

    public IndexOperationDTO(Collection<String> indexAndAliasNames) {
        this.indexAndAliasNames = indexAndAliasNames;
    }

    public Collection<String> getIndexAndAliasNames() {
        return indexAndAliasNames;
    }
}
