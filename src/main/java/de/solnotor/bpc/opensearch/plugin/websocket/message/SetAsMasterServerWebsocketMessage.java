package de.solnotor.bpc.opensearch.plugin.websocket.message;

/**
 * The cluster plugin names the server that is master from now on.
 */
public class SetAsMasterServerWebsocketMessage {

    private final String serverUUID;

    public SetAsMasterServerWebsocketMessage(String serverUUID) {
        this.serverUUID = serverUUID;
    }

    public String getServerUUID() {
        return serverUUID;
    }
}
