package de.solnotor.bpc.api.opensearch.plugin;

import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServersDTO;

/**
 * The link to the OpenSearch plugin that joins several back ends into a cluster. It posts what the
 * plugin reports as events of topic EventRegistration.TOPIC_OPENSEARCH_PLUGIN.
 */
public interface OpenSearchBpcPluginManager {

    enum WebsocketState {
        CONNECTED, DISCONNECTED
    }

    ConnectedServersDTO getConnectedServers();
}
