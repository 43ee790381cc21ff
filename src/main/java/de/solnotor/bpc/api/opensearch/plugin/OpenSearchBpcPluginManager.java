package de.solnotor.bpc.api.opensearch.plugin;

import de.solnotor.bpc.api.exception.JsonGenerationException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServersDTO;
import de.solnotor.bpc.opensearch.plugin.dto.FiltersDTO;

/**
 * The link to the OpenSearch plugin that joins several back ends into a cluster. It posts what the
 * plugin reports as events of topic EventRegistration.TOPIC_OPENSEARCH_PLUGIN.
 */
public interface OpenSearchBpcPluginManager {

    enum WebsocketState {
        CONNECTED, DISCONNECTED
    }

    ConnectedServersDTO getConnectedServers();

    /** The indices whose changes the plugin is to report as IndexOperation events; replaces the earlier ones. */
    void registerFilters(FiltersDTO filters) throws JsonGenerationException;

    void unregisterAllFilters(OpenSearchService oss) throws JsonGenerationException;
}
