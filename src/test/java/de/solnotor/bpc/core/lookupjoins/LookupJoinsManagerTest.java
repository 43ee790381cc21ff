/*
 * Checks that lookup joins copy fields from a lookup index into target documents, matched on a key
 * field, for replication job targets and log service indices. Documents are written with an
 * immediate refresh so that a following join or read sees them at once. The first test moves a
 * joined name through four paths: refreshing one job, refreshing one log index from its join data,
 * refreshing all joins, and an index-operation event that updates the target in the background.
 * The second test checks that the lookup index is registered as a plugin filter only while
 * maintenance mode is off.
 */
package de.solnotor.bpc.core.lookupjoins;

import de.solnotor.bpc.BackendTestSupport;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.replicator.ReplicationJob;
import de.solnotor.bpc.core.replicator.ReplicationJobNotFoundException;
import de.solnotor.bpc.core.replicator.ReplicationManager;
import de.solnotor.bpc.logservice.LogServiceModule;
import de.solnotor.bpc.logservice.LogServiceModuleInstance;
import de.solnotor.bpc.module.simple.SimpleModuleConfig;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;
import de.solnotor.bpc.opensearch.plugin.dto.FilterDTO;
import de.solnotor.bpc.opensearch.plugin.dto.IndexOperationDTO;
import de.solnotor.bpc.stubs.OpenSearchBpcPluginManagerStandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.opensearch.action.get.GetRequest;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.client.RequestOptions;

import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LookupJoinsManagerTest {

    /**
     * One join: each document's person value is matched against pid in test-lookup-people, and the
     * match's name is written into the target as people.name, the prefix followed by the result
     * field.
     */
    private static final List<Map<String, Object>> JOIN = List.of(Map.of("keyField", "person", "lookupIndex", "test-lookup-people",
            "lookupField", "pid", "resultFields", List.of("name"), "resultFieldsPrefix", "people."));

    @BeforeAll
    static void start() throws Exception {
        BackendTestSupport.start();
    }

    @AfterAll
    static void stop() throws Exception {
        BackendTestSupport.stop();
    }

    /**
     * With the IMMEDIATE refresh policy the document is searchable when the call returns, which
     * the joins and the reads below rely on.
     */
    private static void write(String index, String id, Map<String, Object> source) throws Exception {
        BackendTestSupport.service(OpenSearchService.class).getClient().index(new IndexRequest(index).id(id).source(source)
                .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE), RequestOptions.DEFAULT);
    }

    /**
     * Every target here keeps its joined document under id o1, so this returns the field the join
     * fills in for the given index.
     */
    private static Object joinedName(String index) throws Exception {
        return BackendTestSupport.service(OpenSearchService.class).getClient().get(new GetRequest(index, "o1"), RequestOptions.DEFAULT).getSourceAsMap().get("people.name");
    }

    @Test
    void theJoinedFieldsOfReplicationTargetsAndLogIndicesAreRefreshed() throws Exception {
        LookupJoinsManager manager = BackendTestSupport.service(LookupJoinsManager.class);
        write("test-lookup-people", "p1", Map.of("pid", "p1", "name", "Ann"));
        // The target starts with a different name, so the assertion after the refresh passes only
        // if the join overwrote it.
        write("test-lj-orders", "o1", Map.of("person", "p1", "people.name", "unknown"));
        ReplicationJob job = new ReplicationJob(BackendTestSupport.framework().getBundleContext(), "lj-orders", new SimpleModuleConfig(List.of(
                new SimpleSettingImpl("replicationEnabled", false), new SimpleSettingImpl("target", Map.of("index", "test-lj-orders")),
                new SimpleSettingImpl("join", JOIN))));
        ReplicationManager replicationManager = BackendTestSupport.service(ReplicationManager.class);
        // The job has to be running before the refresh looks it up by id; the finally block stops
        // it again.
        replicationManager.startReplicationJob(job);
        try {
            manager.refreshLookupJoinsOfReplicationJob("lj-orders");
            assertEquals("Ann", joinedName("test-lj-orders"));

            // a log service index, through the same refresh its manager call makes
            LogServiceModule logService = (LogServiceModule) BackendTestSupport.service(ModuleManager.class).getModuleById(LogServiceModule.MODULE_ID);
            LogServiceModuleInstance instance = new LogServiceModuleInstance(logService, new SimpleModuleConfig(List.of(
                    new SimpleSettingImpl("opensearch", Map.of("enabled", true, "parent", Map.of("index", "test-lj-log"))),
                    new SimpleSettingImpl("lookupJoins", JOIN))), "lj-log", null);
            write("test-lj-log", "o1", Map.of("person", "p1"));
            // The updater data comes from the instance's own join setting and key fields and names
            // test-lj-log as the target.
            manager.refreshLookupJoins(new LookupJoinUpdaterData("test-lj-log", instance.getLookupJoins(), instance.getLookupJoins().getKeyFields()));
            assertEquals("Ann", joinedName("test-lj-log"));

            write("test-lookup-people", "p1", Map.of("pid", "p1", "name", "Bob"));
            // Refreshing all joins reaches the job's target without naming it and picks up the
            // changed lookup document.
            manager.refreshAllLookupJoins();
            assertEquals("Bob", joinedName("test-lj-orders"));

            // the cluster plugin reports a change of the lookup index: the target follows in the background
            write("test-lookup-people", "p1", Map.of("pid", "p1", "name", "Cid"));
            // The event carries only the changed index name; because the target is updated in the
            // background, the result is polled instead of asserted at once.
            BackendTestSupport.service(EventManager.class).fireEvent(EventRegistration.TOPIC_OPENSEARCH_PLUGIN,
                    CoreModule.EVENT_PROPERTY_NAME_INDEX_OPERATION, new IndexOperationDTO(Set.of("test-lookup-people")));
            BackendTestSupport.awaitTrue(() -> {
                try {
                    return "Cid".equals(joinedName("test-lj-orders"));
                } catch (Exception notYet) {
                    // A failed read counts as not updated yet, so polling goes on.
                    return false;
                }
            });

            // Unknown ids raise specific not-found exceptions instead of being ignored.
            assertThrows(ReplicationJobNotFoundException.class, () -> manager.refreshLookupJoinsOfReplicationJob("unknown"));
            assertThrows(ModuleInstanceNotFoundException.class, () -> manager.refreshLookupJoinsOfLogService("unknown"));
        } finally {
            replicationManager.stopReplicationJob("lj-orders");
        }
    }

    @Test
    void theLookupIndicesAreRegisteredWithThePluginOutsideMaintenanceMode() throws Exception {
        ReplicationJob job = new ReplicationJob(BackendTestSupport.framework().getBundleContext(), "lj-filters", new SimpleModuleConfig(List.of(
                new SimpleSettingImpl("replicationEnabled", false), new SimpleSettingImpl("target", Map.of("index", "test-lj-filters")),
                new SimpleSettingImpl("join", JOIN))));
        BackendTestSupport.service(ReplicationManager.class).startReplicationJob(job);
        OpenSearchBpcPluginManagerStandIn plugin = (OpenSearchBpcPluginManagerStandIn) BackendTestSupport.service(OpenSearchBpcPluginManager.class);
        CoreModule core = (CoreModule) BackendTestSupport.service(ModuleManager.class).getModuleById(CoreModule.MODULE_ID);
        // While maintenance mode is on, no filters are registered; switching it off registers the
        // lookup index from the started job's join.
        core.enableMaintenanceMode(true);
        assertTrue(plugin.getRegisteredFilters().getFilters().isEmpty());
        core.disableMaintenanceMode(true);
        assertTrue(plugin.getRegisteredFilters().getFilters().stream().map(FilterDTO::getIndexOrAlias).toList().contains("test-lookup-people"));
    }
}
