package de.solnotor.bpc.opensearch.plugin.dto;

/**
 * A back end server connected to the cluster plugin, with the state it last sent.
 */
public class ConnectedServerDTO {

    private final String serverUUID;
    private final ServerStateInfoDTO serverStateInfo;

    public ConnectedServerDTO(String serverUUID, ServerStateInfoDTO serverStateInfo) {
        this.serverUUID = serverUUID;
        this.serverStateInfo = serverStateInfo;
    }

    public String getServerUUID() {
        return serverUUID;
    }

    public ServerStateInfoDTO getServerStateInfo() {
        return serverStateInfo;
    }
}
