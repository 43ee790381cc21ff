/*
 * Bundles a sender's server UUID, a timestamp, a type string and an untyped payload, with isType
 * to test the kind of message.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import java.time.LocalDateTime;

/**
 * A message one back end server sends to all others through the cluster plugin.
 */
public class BroadcastWebsocketMessage {

    private final String serverUUID;
    private final LocalDateTime timestamp;
    private final String type;
    /**
     * Typed only as Object, so a reader has to know from the type what to cast it to.
     */
    private final Object payload;

    public BroadcastWebsocketMessage(String serverUUID, LocalDateTime timestamp, String type, Object payload) {
        this.serverUUID = serverUUID;
        this.timestamp = timestamp;
        this.type = type;
        this.payload = payload;
    }

    public boolean isType(String expectedType) {
        // A message without a type matches nothing, not even isType(null).
        return type != null && type.equals(expectedType);
    }

    public String getServerUUID() {
        return serverUUID;
    }

    public LocalDateTime getTimestamp() {
        return timestamp;
    }

    public String getType() {
        return type;
    }

    public Object getPayload() {
        return payload;
    }
}
