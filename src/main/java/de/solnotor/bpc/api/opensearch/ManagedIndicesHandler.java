/*
 * Gives access to the index configurations that the BPC back-end bundles declare, either all of
 * them or the one for a single alias. It also tells whether an alias is managed, and creates or
 * prepares such indices, failing with OpenSearchRelatedException.
 */
package de.solnotor.bpc.api.opensearch;

import de.solnotor.bpc.api.exception.OpenSearchRelatedException;

import java.util.Map;

/**
 * The indices that BPC bundles declare in their managed_indices.json.
 */
public interface ManagedIndicesHandler {

    Map<String, Map<String, Object>> getManagedIndexConfigsFromAllBpcBackendBundles();

    Map<String, Object> getManagedIndexConfigFromAllBpcBackendBundles(String indexAliasName);

    boolean isManagedIndex(String indexAliasName);

    String createManagedIndex(String indexAliasName) throws OpenSearchRelatedException;

    String createManagedIndex(String indexAliasName, String indexName, boolean addAlias) throws OpenSearchRelatedException;

    void prepareManagedIndices(Map<String, Object> managedIndicesConfigMap) throws OpenSearchRelatedException;
}
