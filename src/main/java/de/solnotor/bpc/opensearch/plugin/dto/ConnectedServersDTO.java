/*
 * Holds the list of connected servers and finds one of them by UUID.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import java.util.ArrayList;
import java.util.List;

public class ConnectedServersDTO {

    private final List<ConnectedServerDTO> connectedServers = new ArrayList<>();

    public List<ConnectedServerDTO> getConnectedServers() {
        // The live list is returned, so callers fill it through this getter.
        return connectedServers;
    }

    /** The connected server of that UUID, or null. */
    public ConnectedServerDTO getConnectedServerByUUID(String serverUUID) {
        for (ConnectedServerDTO connectedServer : connectedServers) {
            // The first match in list order wins; a null argument finds nothing, since
            // String.equals(null) is false.
            if (connectedServer.getServerUUID().equals(serverUUID)) {
                return connectedServer;
            }
        }
        return null;
    }
}
