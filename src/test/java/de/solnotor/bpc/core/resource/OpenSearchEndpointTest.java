/*
 * Tests the index administration endpoints under "/opensearch", using two sessions of the same
 * user. The plain one is signed in before the identity provider mapping grants OPENSEARCH_ADMIN;
 * the second is signed in after the mapping is updated. Indices are created directly through
 * OpenSearchService under an alias. Disabled replication jobs are registered on those aliases so
 * the reindex endpoint has jobs to pause and restart, and the system audit log shows that it did.
 * Listing, mapping view and deletion are checked for the role; reindex is checked for its running
 * state, conflicts, the alias moving to a new index, and refusal of indices outside the naming
 * convention.
 */
package de.solnotor.bpc.core.resource;

import de.solnotor.bpc.BackendTestSupport;
import de.solnotor.bpc.BackendTestSupport.RestClient;
import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.backendconnections.BackendConnectionsModule;
import de.solnotor.bpc.core.replicator.ReplicationJob;
import de.solnotor.bpc.core.replicator.ReplicationManager;
import de.solnotor.bpc.module.simple.SimpleModuleConfig;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;
import de.solnotor.bpc.util.JsonUtil;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.core.CountRequest;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OpenSearchEndpointTest {

    /**
     * Messages logged to the system audit logger, in which the reindex tests look for the stop and
     * restart entries of their jobs.
     */
    private static List<String> systemAudit;
    private static RestClient user;
    private static RestClient openSearchAdmin;

    @BeforeAll
    static void start() throws Exception {
        BackendTestSupport.start();
        systemAudit = BackendTestSupport.loggedMessages("de.solnotor.bpc.audit.system");
        // This session is opened before the role mapping changes, so it lacks OPENSEARCH_ADMIN and
        // is refused with 403 below.
        user = BackendTestSupport.signIn("bpcuser");
        ((InstantiableModule) BackendTestSupport.service(ModuleManager.class).getModuleById(BackendConnectionsModule.MODULE_ID))
                .getModuleInstanceById("idp_karaf").getConfiguration().updateSetting(new SimpleSettingImpl("identityProvider_mappings",
                        Map.of("roles", Map.of("bpcuser", Map.of("roles", List.of("OPENSEARCH_ADMIN"))))));
        // The second sign-in of the same user comes after the mapping update and carries the admin
        // role, so roles are fixed when a session is created.
        openSearchAdmin = BackendTestSupport.signIn("bpcuser");
    }

    @AfterAll
    static void stop() throws Exception {
        BackendTestSupport.stop();
    }

    private static OpenSearchService oss() {
        return BackendTestSupport.service(OpenSearchService.class);
    }

    /** A BPC-named index under the alias, with one document. */
    private static String createIndex(String alias) throws Exception {
        // The returned name is the concrete index behind the alias, which the endpoints address by
        // its own name.
        String index = oss().createIndex(alias, oss().getDefaultIndexCreationSettings(), null);
        // The immediate refresh makes the document visible at once to later counts and to the
        // reindex.
        oss().getClient().index(new IndexRequest(alias).id("1").source(Map.of("name", "one")).setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE), RequestOptions.DEFAULT);
        return index;
    }

    /** A replication job on the alias, as the manager runs one per replication instance. */
    private static void startJob(String id, String alias) {
        // With replication disabled, the job does no copying; it only ties the alias to a running
        // job for the reindex to pause.
        BackendTestSupport.service(ReplicationManager.class).startReplicationJob(new ReplicationJob(BackendTestSupport.framework().getBundleContext(), id,
                new SimpleModuleConfig(List.of(new SimpleSettingImpl("replicationEnabled", false), new SimpleSettingImpl("target", Map.of("index", alias))))));
    }

    /**
     * Returns the admin list entry for the concrete index name, or null if the index is not
     * listed.
     */
    private static Map<?, ?> indexInfo(String index) throws Exception {
        return (Map<?, ?>) ((List<?>) openSearchAdmin.get("/opensearch/indices")).stream()
                .filter(info -> index.equals(((Map<?, ?>) info).get("index"))).findFirst().orElse(null);
    }

    @Test
    void indicesAreListedShownAndDeletedOnlyByOpenSearchAdmins() throws Exception {
        String index = createIndex("test-os-list");
        assertEquals(403, user.send("GET", "/opensearch/indices", null).statusCode());
        assertEquals(403, user.send("DELETE", "/opensearch/indices/operations/" + index, null).statusCode());

        // The entry lists the alias the index was created under.
        assertEquals(List.of("test-os-list"), indexInfo(index).get("aliases"));
        // The compact list pairs each alias with its indices.
        assertTrue(((List<?>) openSearchAdmin.get("/opensearch/indices/compact")).contains(Map.of("alias", "test-os-list", "indices", List.of(index))));
        Map<?, ?> mapping = (Map<?, ?>) openSearchAdmin.get("/opensearch/indices/mapping/" + index);
        assertTrue(((Map<?, ?>) mapping.get("mappings")).containsKey("properties"));
        assertTrue(((Map<?, ?>) mapping.get("settings")).containsKey("number_of_shards"));

        // Deletion succeeds for the admin, and the index is then gone.
        HttpResponse<String> deleted = openSearchAdmin.send("DELETE", "/opensearch/indices/operations/" + index, null);
        assertEquals(200, deleted.statusCode(), deleted.body());
        assertFalse(oss().existsIndex(index));
        HttpResponse<String> missing = openSearchAdmin.send("DELETE", "/opensearch/indices/operations/" + index, null);
        // Deleting the same index again gives 500 with a plain-text message instead of JSON.
        assertEquals(500, missing.statusCode());
        assertEquals("Index " + index + " was not deleted", missing.body());
    }

    @Test
    void anIndexIsReindexedUnderItsAliasWhileItsJobsPause() throws Exception {
        String source = createIndex("test-os-reindex");
        startJob("reindexed", "test-os-reindex");
        // The GET returns only a preview of the planned target, including its settings, and starts
        // nothing.
        Map<?, ?> preview = JsonUtil.getInstance().convertJsonStringToPojo(
                openSearchAdmin.send("GET", "/opensearch/indices/reindex/" + source, null).body(), Map.class);
        assertTrue(((Map<?, ?>) ((Map<?, ?>) preview.get("target")).get("settings")).containsKey("number_of_shards"));

        // The POST is sent on another thread so that the test can observe the running state while
        // the reindex is under way.
        CompletableFuture<HttpResponse<String>> reindex = CompletableFuture.supplyAsync(() -> {
            try {
                return openSearchAdmin.send("POST", "/opensearch/indices/reindex/" + source, null);
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        // Waits until the source reports "reindexRunning" and exactly two listed indices do, so
        // the second is the new target.
        BackendTestSupport.awaitTrue(() -> {
            try {
                return Boolean.TRUE.equals(indexInfo(source).get("reindexRunning"))
                        && ((List<?>) openSearchAdmin.get("/opensearch/indices")).stream().filter(info -> Boolean.TRUE.equals(((Map<?, ?>) info).get("reindexRunning"))).count() == 2;
            } catch (Exception notYet) {
                return false;
            }
        });
        // While the reindex runs, both a further preview and a second start are refused with 409.
        assertEquals(409, openSearchAdmin.send("GET", "/opensearch/indices/reindex/" + source, null).statusCode());
        assertEquals(409, openSearchAdmin.send("POST", "/opensearch/indices/reindex/" + source, null).statusCode());

        HttpResponse<String> reindexed = reindex.get();
        assertEquals(200, reindexed.statusCode(), reindexed.body());
        // The alias now resolves to a new index, which holds the single document, while the old
        // source is closed.
        String target = oss().getBpcIndexNameForAlias("test-os-reindex");
        assertFalse(source.equals(target));
        assertEquals(1, oss().getClient().count(new CountRequest(target), RequestOptions.DEFAULT).getCount());
        assertTrue(oss().isClosed(source));
        // The job on the alias was stopped for the reindex and restarted afterwards, and both
        // steps name the source index in the audit log.
        assertTrue(systemAudit.contains("action=ReplicationJobStopped message=Replication job 'reindexed' stopped. Caused by reindex action of index '" + source + "'."));
        assertTrue(systemAudit.contains("action=ReplicationJobRestarted message=Replication job 'reindexed' restarted. Caused by reindex action of index '" + source + "'."));
    }

    @Test
    void anIndexThatIsNotBpcNamedIsRefusedAndItsJobsGoOn() throws Exception {
        // Here the index name is given explicitly and does not follow the naming convention,
        // unlike the indices created by createIndex above.
        oss().createIndex("test-os-plain-alias", "test-os-plain", oss().getDefaultIndexCreationSettings(), null);
        startJob("plain", "test-os-plain-alias");
        HttpResponse<String> refused = openSearchAdmin.send("POST", "/opensearch/indices/reindex/test-os-plain", null);
        // The reindex is refused with 500 and a message about the naming convention.
        assertEquals(500, refused.statusCode());
        assertTrue(refused.body().contains("does not follow our index naming convention"), refused.body());
        // The restart entry shows that the job on the alias is resumed even though the reindex was
        // refused.
        assertTrue(systemAudit.contains("action=ReplicationJobRestarted message=Replication job 'plain' restarted. Caused by reindex action of index 'test-os-plain'."));
    }
}
