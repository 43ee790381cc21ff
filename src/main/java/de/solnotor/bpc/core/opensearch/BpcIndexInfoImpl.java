/*
 * Holds the facts about one index: its alias, the concrete index name behind it, and its settings
 * and mappings maps.
 */
package de.solnotor.bpc.core.opensearch;

import de.solnotor.bpc.api.opensearch.BpcIndexInfo;

import java.util.Map;

public class BpcIndexInfoImpl implements BpcIndexInfo {

    private final String indexAlias;
    private final String indexName;
    private final Map<String, Object> settings;
    private final Map<String, Object> mappings;

    /**
     * The maps are kept as given, without copying, so later changes the caller makes to them show
     * through the getters.
     */
    public BpcIndexInfoImpl(String indexAlias, String indexName, Map<String, Object> settings, Map<String, Object> mappings) {
        this.indexAlias = indexAlias;
        this.indexName = indexName;
        this.settings = settings;
        this.mappings = mappings;
    }

    @Override
    public String getIndexAlias() {
        return indexAlias;
    }

    @Override
    public String getIndexName() {
        return indexName;
    }

    @Override
    public Map<String, Object> getSettings() {
        return settings;
    }

    @Override
    public Map<String, Object> getMappings() {
        return mappings;
    }
}
