/*
 * Tests module instance handling through the backend connections module. It covers the identity
 * provider instance that exists after load, creating an instance whose other settings are derived
 * from the ones given, writing settings to the bpc-configuration index, reloading instances after
 * a framework restart, deleting with an event, refusing invalid ids, and refusing instances of an
 * unlicensed module. Stored settings are read straight from OpenSearch by the document id
 * ModuleConfigurationPersistenceHandler.documentId builds from module id, instance id and setting
 * name. The tests therefore check what was persisted, not only the in-memory configuration.
 */
package de.solnotor.bpc.core.opensearch;

import de.solnotor.bpc.BackendTestSupport;
import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.LicenseException;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.exception.ModuleInstanceCreateException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.backendconnections.BackendConnectionsModule;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.module.AbstractInstantiableModule;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;
import de.solnotor.bpc.module.simple.SimpleModuleConfig;
import de.solnotor.bpc.module.simple.SimpleModuleInstance;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModuleManagerTest {

    @BeforeAll
    static void start() throws Exception {
        BackendTestSupport.start();
    }

    @AfterAll
    static void stop() throws Exception {
        BackendTestSupport.stop();
    }

    private static InstantiableModule backendConnections() throws Exception {
        return (InstantiableModule) BackendTestSupport.service(ModuleManager.class).getModuleById(BackendConnectionsModule.MODULE_ID);
    }

    /**
     * Returns the stored setting document's source, or null when the document does not exist,
     * which the check after deletion relies on.
     */
    private static Map<String, Object> storedSetting(String instanceId, String name) throws Exception {
        return BackendTestSupport.service(OpenSearchService.class).getClient()
                .get(new org.opensearch.action.get.GetRequest("bpc-configuration",
                        ModuleConfigurationPersistenceHandler.documentId(BackendConnectionsModule.MODULE_ID, instanceId, name)),
                        org.opensearch.client.RequestOptions.DEFAULT).getSourceAsMap();
    }

    @Test
    void theLocalIdentityProviderIsCreatedOnLoad() throws Exception {
        // No test creates idp_karaf; it is already there when the backend has loaded.
        ModuleInstance karaf = backendConnections().getModuleInstanceById("idp_karaf");
        assertEquals("identity_provider", karaf.getInstanceType());
        assertEquals("karaf", storedSetting("idp_karaf", "identityProvider").get("value"));
    }

    @Test
    void instancesAreCreatedUpdatedKeptOverARestartAndDeleted() throws Exception {
        // Only url is given; driverName is filled in from it, and a postgresql url yields the
        // PostgreSQL driver class.
        ModuleInstance created = backendConnections().createModuleInstance("orders_db", "data_source",
                new SimpleModuleConfig(List.of(new SimpleSettingImpl("url", "jdbc:postgresql://127.0.0.1:5432/bpc"))));
        assertEquals("org.postgresql.Driver", created.getConfiguration().getSettingValue("driverName").asString(null));
        // Updating a setting on the instance configuration writes it to the index at once, as the
        // immediate read of the stored document shows.
        created.getConfiguration().updateSetting(new SimpleSettingImpl("user", "bpc"));
        assertEquals("bpc", storedSetting("orders_db", "user").get("value"));

        // After the restart the instance has to come back from the stored documents, with both the
        // updated user and the original url.
        BackendTestSupport.restartFramework();

        ModuleInstance reloaded = backendConnections().getModuleInstanceById("orders_db");
        assertEquals("data_source", reloaded.getInstanceType());
        assertEquals("bpc", reloaded.getConfiguration().getSettingValue("user").asString(null));
        assertEquals("jdbc:postgresql://127.0.0.1:5432/bpc", reloaded.getConfiguration().getSettingValue("url").asString(null));

        List<Event> deletedEvents = new CopyOnWriteArrayList<>();
        BundleContext context = BackendTestSupport.framework().getBundleContext();
        // The handler is registered before the delete so the event cannot be missed; the
        // copy-on-write list allows adds from the delivering thread while the test reads it.
        context.registerService(EventHandler.class, deletedEvents::add,
                new Hashtable<>(Map.of(EventConstants.EVENT_TOPIC, "de/solnotor/bpc/core/Configuration/moduleDeleted")));
        // The mixed-case id still removes orders_db, and the event reports the lowercase id.
        backendConnections().deleteModuleInstance("Orders_DB");
        assertNull(backendConnections().getModuleInstance("orders_db"));
        assertNull(storedSetting("orders_db", "user"));
        BackendTestSupport.awaitTrue(() -> deletedEvents.size() == 1);
        assertEquals("orders_db", deletedEvents.get(0).getProperty("moduleInstanceId"));
    }

    @Test
    void anInvalidInstanceIdIsRefused() throws Exception {
        // The space makes the id invalid; the message names the refused id and no instance is left
        // under its lowercased form.
        ModuleInstanceCreateException refused = assertThrows(ModuleInstanceCreateException.class,
                () -> backendConnections().createModuleInstance("Orders DB", "data_source"));
        assertTrue(refused.getMessage().contains("Orders DB"), refused.getMessage());
        assertNull(backendConnections().getModuleInstance("orders db"));
    }

    /** A module the core can live without, as the log service and replication are. */
    public static class LicensedModule extends AbstractInstantiableModule {
        public LicensedModule(ModuleManager moduleManager) {
            super(moduleManager);
        }

        @Override
        public ModuleConfiguration getDefaultConfiguration() {
            // Only the module id is set, so the default and instance configurations carry no
            // settings.
            return ModuleConfigurationBuilder.newInstance().withModuleId(getModuleId()).build();
        }

        @Override
        public String getModuleId() {
            return "licensed";
        }

        @Override
        public String getModuleName() {
            return "Licensed";
        }

        @Override
        public ModuleConfiguration getDefaultInstanceConfiguration() {
            return getDefaultConfiguration();
        }

        @Override
        public Class<? extends ModuleInstance> getModuleInstanceClass() {
            return SimpleModuleInstance.class;
        }
    }

    @Test
    void withoutALicenseOtherModulesGetNoInstances() {
        LicensedModule module = new LicensedModule(BackendTestSupport.service(ModuleManager.class));
        // The module is attached to the bundle that holds ModuleManagerImpl before an instance is
        // requested; the request then fails because no license file is found.
        module.setModuleBundle(FrameworkUtil.getBundle(ModuleManagerImpl.class));
        LicenseException refused = assertThrows(LicenseException.class, () -> module.createModuleInstance("one", (String) null));
        assertEquals(CoreErrorCode.LICENSE_CHECK_FAILED, refused.getErrorCode());
        assertTrue(refused.getMessage().contains("no license file"), refused.getMessage());
        // Destroyed directly, since the test built this module itself.
        module.destroy();
    }
}
