package de.solnotor.bpc.opensearch.plugin.dto;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * An operation on indices that the cluster plugin saw: the names of the indices and their aliases.
 */
public class IndexOperationDTO {

    private final Set<String> indexAndAliasNames;

    public IndexOperationDTO(Collection<String> indexAndAliasNames) {
        this.indexAndAliasNames = new LinkedHashSet<>(indexAndAliasNames);
    }

    public Set<String> getIndexAndAliasNames() {
        return indexAndAliasNames;
    }
}
