/*
 * Keeps a connection flag, the last state info received and the registered filters in volatile
 * fields, set by connect, disconnect, handleEvent and the filter methods. getConnectedServers
 * therefore lists this server only between connect() and disconnect(), with whatever state info
 * last arrived, which may still be null.
 */
package de.solnotor.bpc.stubs;

import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.service.EventManagerImpl;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServerDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServersDTO;
import de.solnotor.bpc.opensearch.plugin.dto.FiltersDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ServerStateInfoDTO;
import de.solnotor.bpc.opensearch.plugin.websocket.message.SetAsMasterServerWebsocketMessage;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

import java.util.Hashtable;

/**
 * Stand-in for the OpenSearch plugin that links several back ends into a cluster, for one server:
 * this server is the only connected one and the master. connect() reports the connection and the
 * master as the plugin would; the state info the back end sends is kept for getConnectedServers();
 * a broadcast to all other servers reaches nobody. Registered filters are kept; the index operations
 * the plugin would report for them are not watched here.
 */
public class OpenSearchBpcPluginManagerStandIn implements OpenSearchBpcPluginManager, EventHandler {

    public static final String TOPIC_SEND_STATE_INFO = "de/solnotor/os-bpc-plugin-send-state-info-message";
    public static final String TOPIC_SEND_BROADCAST = EventManagerImpl.TOPIC_SEND_BROADCAST;

    private final EventManager eventManager;
    private final CoreBundleConfiguration coreBundleConfiguration;
    private final ServiceRegistration<EventHandler> registration;
    private volatile ServerStateInfoDTO serverStateInfo;
    private volatile boolean connected;
    private volatile FiltersDTO registeredFilters = new FiltersDTO();

    public OpenSearchBpcPluginManagerStandIn(BundleContext bundleContext, EventManager eventManager, CoreBundleConfiguration coreBundleConfiguration) {
        this.eventManager = eventManager;
        this.coreBundleConfiguration = coreBundleConfiguration;
        Hashtable<String, Object> properties = new Hashtable<>();
        properties.put(EventConstants.EVENT_TOPIC, new String[]{TOPIC_SEND_STATE_INFO, TOPIC_SEND_BROADCAST});
        registration = bundleContext.registerService(EventHandler.class, this, properties);
    }

    public void connect() {
        connected = true;
        eventManager.fireEvent(EventRegistration.TOPIC_OPENSEARCH_PLUGIN, "WebsocketState", WebsocketState.CONNECTED);
        eventManager.fireEvent(EventRegistration.TOPIC_OPENSEARCH_PLUGIN, "SetAsMasterServer",
                new SetAsMasterServerWebsocketMessage(coreBundleConfiguration.getServerUUID()));
    }

    public void disconnect() {
        connected = false;
        eventManager.fireEvent(EventRegistration.TOPIC_OPENSEARCH_PLUGIN, "WebsocketState", WebsocketState.DISCONNECTED);
    }

    public void close() {
        registration.unregister();
    }

    @Override
    public void handleEvent(Event event) {
        if (TOPIC_SEND_STATE_INFO.equals(event.getTopic()) && event.getProperty("msg") instanceof ServerStateInfoDTO) {
            serverStateInfo = (ServerStateInfoDTO) event.getProperty("msg");
        }
    }

    @Override
    public void registerFilters(FiltersDTO filters) {
        registeredFilters = filters;
    }

    @Override
    public void unregisterAllFilters(OpenSearchService oss) {
        registeredFilters = new FiltersDTO();
    }

    public FiltersDTO getRegisteredFilters() {
        return registeredFilters;
    }

    @Override
    public ConnectedServersDTO getConnectedServers() {
        ConnectedServersDTO connectedServers = new ConnectedServersDTO();
        if (connected) {
            connectedServers.getConnectedServers().add(new ConnectedServerDTO(coreBundleConfiguration.getServerUUID(), serverStateInfo));
        }
        return connectedServers;
    }
}
