/*
 * Carries one server's identity, network endpoints, name, URL and three flags as final fields set
 * once in the constructor and read only through getters, so an instance never changes after it is
 * built.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

/**
 * The state of one back end server as the cluster plugin shares it.
 */
public class ServerStateInfoDTO {

    private final String serverUUID;
    private final String hostname;
    private final String address;
    /**
     * Both ports are kept as strings and handed back exactly as given, with no parsing or range
     * check.
     */
    private final String httpPort;
    private final String httpsPort;
    private final String bpcName;
    private final String bpcUrl;
    /**
     * The three flags are independent booleans; nothing here ties one to another, so a master
     * server may also be in maintenance mode.
     */
    private final boolean maintenanceModeEnabled;
    private final boolean availableForReplication;
    private final boolean masterServer;

    /**
     * Seven String parameters come in a row, so arguments passed in a different order still
     * compile; callers must keep the declared order.
     */
    public ServerStateInfoDTO(String serverUUID, String hostname, String address, String httpPort, String httpsPort, String bpcName, String bpcUrl,
                              boolean maintenanceModeEnabled, boolean availableForReplication, boolean masterServer) {
        this.serverUUID = serverUUID;
        this.hostname = hostname;
        this.address = address;
        this.httpPort = httpPort;
        this.httpsPort = httpsPort;
        this.bpcName = bpcName;
        this.bpcUrl = bpcUrl;
        this.maintenanceModeEnabled = maintenanceModeEnabled;
        this.availableForReplication = availableForReplication;
        this.masterServer = masterServer;
    }

    public String getServerUUID() {
        return serverUUID;
    }

    public String getHostname() {
        return hostname;
    }

    public String getAddress() {
        return address;
    }

    public String getHttpPort() {
        return httpPort;
    }

    public String getHttpsPort() {
        return httpsPort;
    }

    public String getBpcName() {
        return bpcName;
    }

    public String getBpcUrl() {
        return bpcUrl;
    }

    public boolean isMaintenanceModeEnabled() {
        return maintenanceModeEnabled;
    }

    public boolean isAvailableForReplication() {
        return availableForReplication;
    }

    public boolean isMasterServer() {
        return masterServer;
    }
}
