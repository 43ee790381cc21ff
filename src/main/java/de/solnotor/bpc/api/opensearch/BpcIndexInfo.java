package de.solnotor.bpc.api.opensearch;

import java.util.Map;

/**
 * An index behind a BPC alias with its settings and mappings.
 */
public interface BpcIndexInfo {

    String getIndexAlias();

    String getIndexName();

    Map<String, Object> getSettings();

    Map<String, Object> getMappings();
}
