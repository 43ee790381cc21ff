/*
 * Drives the core module inside a backend whose system checker runs every second. It covers
 * maintenance mode with its acknowledgement wait and events, data sources built from
 * backend-connection instances, the licence setting, API key ids, server mode that follows the
 * plugin connection, broadcasts, and the disk-space check. Helpers fetch the core module anew on
 * each call, subscribe collecting lists to event topics and write the core bundle configuration
 * through ConfigurationAdmin. All tests share one backend, so whatever a test leaves behind stays
 * for later tests, including the event handlers it registers.
 */
package de.solnotor.bpc.core;

import de.solnotor.bpc.BackendTestSupport;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.db.exception.DataSourceNotFoundException;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.backendconnections.BackendConnectionsModule;
import de.solnotor.bpc.core.apikey.APIKey;
import de.solnotor.bpc.core.service.EventManagerImpl;
import de.solnotor.bpc.module.simple.SimpleModuleConfig;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;
import de.solnotor.bpc.opensearch.plugin.dto.ServerStateInfoDTO;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastWebsocketMessage;
import de.solnotor.bpc.stubs.OpenSearchBpcPluginManagerStandIn;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CoreModuleTest {

    @BeforeAll
    static void start() throws Exception {
        // The checker interval is set to one second at start, so the disk-space test sees the
        // checker act within the polling time.
        BackendTestSupport.start(Map.of(CoreBundleConfigurationImpl.KEY_SYSTEM_CHECKER_INTERVAL_IN_SECONDS, "1"));
    }

    @AfterAll
    static void stop() throws Exception {
        BackendTestSupport.stop();
    }

    private static CoreModule core() throws Exception {
        // Looked up on every call, so a module that is reloaded during a test is picked up instead
        // of a stale object.
        return (CoreModule) BackendTestSupport.service(ModuleManager.class).getModuleById(CoreModule.MODULE_ID);
    }

    private static List<Event> collect(String topic) {
        // A copy-on-write list, because events can be delivered on other threads while the test
        // reads the list.
        List<Event> events = new CopyOnWriteArrayList<>();
        // The registration is never unregistered, so the collector keeps receiving matching events
        // for the rest of the run.
        BackendTestSupport.framework().getBundleContext().registerService(EventHandler.class, events::add,
                new Hashtable<>(Map.of(EventConstants.EVENT_TOPIC, topic)));
        return events;
    }

    private static void configure(String key, Object value) throws Exception {
        Configuration configuration = BackendTestSupport.service(ConfigurationAdmin.class).getConfiguration(CoreBundleConfigurationImpl.PID, null);
        // A configuration that was never updated has null properties, so an empty table is used
        // then. Otherwise the existing keys are kept and only this one is replaced.
        Dictionary<String, Object> properties = configuration.getProperties() == null ? new Hashtable<>() : configuration.getProperties();
        properties.put(key, value);
        // The managed service receives the update asynchronously, so callers must poll for its
        // effect.
        configuration.update(properties);
    }

    private static Object coreSetting(String name) throws Exception {
        return core().getConfiguration().getSetting(name).getValue();
    }

    /**
     * Any exception becomes false, so awaitTrue keeps polling through passing failures, such as a
     * refused connection or a lookup that is not ready yet.
     */
    private static boolean isTrue(ThrowingCheck check) {
        try {
            return check.holds();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Like a boolean supplier, but allowed to throw checked exceptions, so checks can open
     * connections or call lookups that throw.
     */
    interface ThrowingCheck {
        boolean holds() throws Exception;
    }

    @Test
    void maintenanceModeIsAcknowledgedAnnouncedAndFollowsTheConfiguration() throws Exception {
        List<Event> announced = collect("de/solnotor/bpc/core/maintenanceMode");
        // The call returns only after the update has finished, so the flag and the not-running
        // state can be asserted at once. The announcement event is still polled for, because it
        // can arrive later.
        core().enableMaintenanceMode(true);
        assertTrue(BackendTestSupport.service(CoreBundleConfiguration.class).isMaintenanceModeEnabled());
        assertFalse(core().isMaintenanceModeUpdateAlreadyRunning());
        BackendTestSupport.awaitTrue(() -> announced.size() == 1 && Boolean.TRUE.equals(announced.get(0).getProperty("enabled")));

        // Switching the flag off through the configuration rather than through the module must
        // still announce a second event, with enabled set to false.
        configure(CoreBundleConfigurationImpl.KEY_MAINTENANCE_MODE_ENABLED, false);
        BackendTestSupport.awaitTrue(() -> announced.size() == 2 && Boolean.FALSE.equals(announced.get(1).getProperty("enabled")));
    }

    @Test
    void maintenanceModeStopsWaitingForSilentModulesAfterAMinute() throws Exception {
        // A handler on the acknowledge topic that never answers, so the module has one
        // acknowledgement it can never receive.
        ServiceRegistration<EventHandler> silentModule = BackendTestSupport.framework().getBundleContext().registerService(EventHandler.class,
                event -> { }, new Hashtable<>(Map.of(EventConstants.EVENT_TOPIC, EventRegistration.TOPIC_MAINTENANCE_MODE_ACKNOWLEDGE)));
        long start = System.currentTimeMillis();
        core().enableMaintenanceMode(true);
        // The enable call blocks until its wait for acknowledgements runs out, about a minute; 59
        // 000 ms leaves room for clock granularity.
        assertTrue(System.currentTimeMillis() - start >= 59_000);
        // After the timeout, maintenance mode is still switched on rather than abandoned.
        assertTrue(core().isMaintenanceModeEnabled());
        // Unregistered first, so the disable call has no silent acknowledger left to wait on.
        silentModule.unregister();
        core().disableMaintenanceMode(true);
        assertFalse(core().isMaintenanceModeEnabled());
    }

    @Test
    void dataSourceInstancesBecomeDataSources() throws Exception {
        InstantiableModule connections = (InstantiableModule) BackendTestSupport.service(ModuleManager.class).getModuleById(BackendConnectionsModule.MODULE_ID);
        DatabaseManager databaseManager = BackendTestSupport.service(DatabaseManager.class);
        // Creating an instance of the data-source type makes a data source available under the
        // instance id "pg". The database at this address must be reachable.
        connections.createModuleInstance("pg", BackendConnectionsModule.INSTANCE_TYPE_DATA_SOURCE, new SimpleModuleConfig(List.of(
                new SimpleSettingImpl("url", "jdbc:postgresql://127.0.0.1:5432/bpc"),
                new SimpleSettingImpl("user", "bpc"), new SimpleSettingImpl("password", "bpc"))));
        // The data source appears asynchronously. Polling until a connection validates within 5
        // seconds shows that it is live.
        BackendTestSupport.awaitTrue(() -> isTrue(() -> {
            try (Connection connection = databaseManager.getDataSource("pg").getConnection()) {
                return connection.isValid(5);
            }
        }));

        // Changing the password setting must rebuild the data source, so connecting eventually
        // fails with an SQLException.
        connections.getModuleInstanceById("pg").getConfiguration().updateSetting(new SimpleSettingImpl("password", "wrong"));
        BackendTestSupport.awaitTrue(() -> isTrue(() -> {
            try (Connection connection = databaseManager.getDataSource("pg").getConnection()) {
                // Reaching this line means the old credentials still work, so polling continues.
                return false;
            } catch (SQLException refused) {
                return true;
            }
        }));

        // Deleting the instance must remove the data source, which getDataSource reports by
        // throwing DataSourceNotFoundException.
        connections.deleteModuleInstance("pg");
        BackendTestSupport.awaitTrue(() -> isTrue(() -> {
            try {
                databaseManager.getDataSource("pg");
                return false;
            } catch (DataSourceNotFoundException gone) {
                return true;
            }
        }));
    }

    @Test
    void theLicenceSettingIsStampedAgainAfterAnEdit() throws Exception {
        // Without a license file, the stored setting is marked invalid and carries a message that
        // says so.
        Map<?, ?> stamped = (Map<?, ?>) coreSetting(CoreModule.SETTING_LICENCED_MODULES);
        assertEquals(false, stamped.get("valid"));
        assertTrue(String.valueOf(stamped.get("message")).contains("no license file"));

        // An edit that claims validity must not last: the setting is stamped again from the
        // module's own check, so valid goes back to false.
        core().getConfiguration().updateSetting(new SimpleSettingImpl(CoreModule.SETTING_LICENCED_MODULES, Map.of("valid", true, "logservice", 5)));
        BackendTestSupport.awaitTrue(() -> isTrue(() -> ((Map<?, ?>) coreSetting(CoreModule.SETTING_LICENCED_MODULES)).get("valid").equals(false)));
    }

    @Test
    void apiKeysWithoutIdsGetTheirIds() throws Exception {
        core().getConfiguration().updateSetting(new SimpleSettingImpl("apiKeys",
                List.of(new HashMap<>(Map.of("key", "secret-1", "name", "ci")))));
        Map<?, ?> apiKey = (Map<?, ?>) ((List<?>) coreSetting("apiKeys")).get(0);
        // The id is derived from the key by APIKey.generateId, so calling it again here gives the
        // value the module stored.
        assertEquals(APIKey.generateId("secret-1"), apiKey.get("id"));
        // The setting is also read directly from the configuration index, where the document id
        // joins the module id, an instance part and the setting name. The stored value must carry
        // the id as well.
        Map<?, ?> stored = BackendTestSupport.service(OpenSearchService.class).getClient().get(
                new org.opensearch.action.get.GetRequest("bpc-configuration", "_core/noinstance/apiKeys"), org.opensearch.client.RequestOptions.DEFAULT).getSourceAsMap();
        assertEquals(APIKey.generateId("secret-1"), ((Map<?, ?>) ((List<?>) stored.get("value")).get(0)).get("id"));
    }

    @Test
    void serverModeFollowsThePlugin() throws Exception {
        OpenSearchBpcPluginManagerStandIn plugin = (OpenSearchBpcPluginManagerStandIn) BackendTestSupport.service(OpenSearchBpcPluginManager.class);
        String uuid = BackendTestSupport.service(CoreBundleConfiguration.class).getServerUUID();
        // Both the master role and the published state info are set asynchronously after the
        // plugin connects, so each is polled for.
        BackendTestSupport.awaitTrue(() -> isTrue(() -> core().isMasterServer()));
        BackendTestSupport.awaitTrue(() -> plugin.getConnectedServers().getConnectedServerByUUID(uuid).getServerStateInfo() != null);
        // The HTTP port the server publishes must be the one in the test backend's REST URL.
        assertEquals(BackendTestSupport.restUrl(), "http://127.0.0.1:" + plugin.getConnectedServers().getConnectedServerByUUID(uuid).getServerStateInfo().getHttpPort() + "/bpc");

        core().getConfiguration().updateSetting(new SimpleSettingImpl(CoreModule.SETTING_BPC_BASE_URL, "http://bpc.example"));
        BackendTestSupport.awaitTrue(() -> {
            ServerStateInfoDTO state = plugin.getConnectedServers().getConnectedServerByUUID(uuid).getServerStateInfo();
            return "http://bpc.example/".equals(state.getBpcUrl());
        });

        List<Event> modeChanges = collect("de/solnotor/bpc/core/serverModeChanged");
        // A disconnect demotes this server to slave and fires one serverModeChanged event.
        // Reconnecting promotes it again and fires a second event.
        plugin.disconnect();
        BackendTestSupport.awaitTrue(() -> isTrue(() -> !core().isMasterServer()) && modeChanges.size() == 1);
        assertEquals("slave", modeChanges.get(0).getProperty("serverMode"));
        plugin.connect();
        BackendTestSupport.awaitTrue(() -> isTrue(() -> core().isMasterServer()) && modeChanges.size() == 2);

        // Broadcasts are posted to this topic to be sent, and the message carries this server's
        // UUID as its sender.
        List<Event> broadcasts = collect(EventManagerImpl.TOPIC_SEND_BROADCAST);
        BackendTestSupport.service(EventManager.class).broadcast().moduleUpdated(BackendConnectionsModule.MODULE_ID);
        BackendTestSupport.awaitTrue(() -> broadcasts.size() == 1);
        BroadcastWebsocketMessage sent = (BroadcastWebsocketMessage) broadcasts.get(0).getProperty("msg");
        assertTrue(sent.isType("ModuleUpdated"));
        assertEquals(uuid, sent.getServerUUID());

        // the same message, as another server's, makes this server load that module again
        Object before = BackendTestSupport.service(ModuleManager.class).getModule(BackendConnectionsModule.MODULE_ID);
        // Messages from other servers arrive as this property on the plugin topic, so the same
        // type and payload are sent under the UUID "other-server".
        BackendTestSupport.service(EventManager.class).fireEvent(EventRegistration.TOPIC_OPENSEARCH_PLUGIN, CoreModule.EVENT_PROPERTY_NAME_BROADCAST_OPENSEARCH_WEBSOCKET_MESSAGE,
                new BroadcastWebsocketMessage("other-server", LocalDateTime.now(), sent.getType(), sent.getPayload()));
        // Compared by reference, because only a new module object shows that the module was
        // reloaded.
        BackendTestSupport.awaitTrue(() -> BackendTestSupport.service(ModuleManager.class).getModule(BackendConnectionsModule.MODULE_ID) != before);
        assertNotSame(before, BackendTestSupport.service(ModuleManager.class).getModule(BackendConnectionsModule.MODULE_ID));
    }

    @Test
    void theSystemCheckerEntersMaintenanceModeWhenDiskSpaceRunsLow() throws Exception {
        // A limit of Integer.MAX_VALUE MB exceeds any free space, so the next system check,
        // running every second here, switches maintenance mode on.
        configure(CoreBundleConfigurationImpl.KEY_MAINTENANCE_MODE_FILE_SYSTEM_LIMIT_IN_MB, Integer.MAX_VALUE);
        try {
            BackendTestSupport.awaitTrue(() -> isTrue(() -> core().isMaintenanceModeEnabled()));
        } finally {
            configure(CoreBundleConfigurationImpl.KEY_MAINTENANCE_MODE_FILE_SYSTEM_LIMIT_IN_MB, 1024);
            core().disableMaintenanceMode(true);
        }
    }
}
