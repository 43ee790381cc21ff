/*
 * Tests OpenSearchService against the cluster started with the backend. The areas covered are
 * managed indices, the index lifecycle under an alias, the attachments ingest pipeline, reindex,
 * the syncing of templates from a core settings event, the shared index state, and how missing
 * indices are reported. BPC-named indices are the alias plus a suffix, as the "life_" and "life_1"
 * names show, and many calls accept either the alias or the concrete name. All tests share one
 * service instance and use their own aliases.
 */
package de.solnotor.bpc.core.service;

import de.solnotor.bpc.BackendTestSupport;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.exception.OpenSearchIndexMappingNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.opensearch.BpcIndexState;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.core.CountRequest;
import org.opensearch.index.query.QueryBuilders;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OpenSearchServiceTest {

    private static OpenSearchService oss;

    @BeforeAll
    static void start() throws Exception {
        BackendTestSupport.start();
        oss = BackendTestSupport.service(OpenSearchService.class);
    }

    @AfterAll
    static void stop() throws Exception {
        BackendTestSupport.stop();
    }

    /**
     * A refresh comes first so that recently indexed documents are included in the count.
     */
    private long count(String index) throws Exception {
        oss.refreshIndices(index);
        return oss.getClient().count(new CountRequest(index), RequestOptions.DEFAULT).getCount();
    }

    @Test
    void managedIndicesExistAfterTheStart() throws Exception {
        // Each managed alias resolves to an index whose name maps back to the same alias.
        for (String alias : List.of("bpc-configuration", "bpc-datalock", "bpc-notification")) {
            String index = oss.getBpcIndexNameForAlias(alias);
            assertEquals(alias, oss.aliasFromBpcIndexName(index));
        }
        // The notification index maps "recipientsType" as a keyword field.
        assertEquals("keyword", oss.getFieldsTypeMapping("bpc-notification").get("recipientsType"));
        assertTrue(oss.getAllIndexNamesWithPrefix("bpc-store-").isEmpty());
    }

    @Test
    void indexLifeCycleUnderAnAlias() throws Exception {
        // A fresh index under the alias "life" with zero replicas, a keyword field and a binary
        // field.
        String first = oss.createIndex("life", Map.of("number_of_replicas", 0),
                Map.of("properties", Map.of("name", Map.of("type", "keyword"), "file", Map.of("type", "binary"))));
        assertTrue(first.startsWith("life_"));
        assertTrue(oss.existsIndex("life"));
        // The type is given in upper case, and only the keyword field "name" matches, not the
        // binary "file".
        assertEquals(Set.of("name"), oss.getFieldNamesOfType(first, "KEYWORD"));
        // Setting values come back as strings, so zero replicas reads as "0".
        assertEquals("0", oss.getSettings(first).get("number_of_replicas"));

        // A new index starts at model version 1. Version and metadata values are set and read per
        // concrete index, and a removed value reads as null.
        assertEquals(1, oss.getModelVersion(first));
        assertTrue(oss.setModelVersion(first, 3));
        assertTrue(oss.setMetaDataValue(first, "owner", "test"));
        assertEquals(3, oss.getModelVersion(first));
        assertEquals("test", oss.getMetaDataValue(first, "owner"));
        assertTrue(oss.removeMetaDataValue(first, "owner"));
        assertNull(oss.getMetaDataValue(first, "owner"));

        // With a null alias and the explicit name "life_1", the second index starts without the
        // alias.
        String second = oss.createIndex(null, "life_1", null, null);
        // After the move only the second index carries "life", yet both are still listed as BPC
        // indices of that alias.
        assertTrue(oss.moveAlias(first, second));
        assertEquals(Set.of(second), oss.getIndexNamesWithAlias("life"));
        assertEquals(List.of(second, first), sorted(oss.getAllBpcIndexNamesWithAlias("life")));
        // The creation timestamp of "life_1" reads as 1, taken from the part after "life_".
        assertEquals(1, oss.getCreationTimestampOfIndexName("life", second));

        assertTrue(oss.closeIndex(first));
        assertTrue(oss.isClosed(first));
        assertTrue(oss.openIndex(first));
        assertTrue(oss.isOpen(first));

        // A second delete of the same index returns false. Once both indices are gone, the alias
        // no longer exists.
        assertTrue(oss.deleteIndex(first));
        assertFalse(oss.deleteIndex(first));
        assertTrue(oss.deleteIndex(second));
        assertFalse(oss.existsIndex("life"));
    }

    /**
     * Copies and sorts by natural order, because the order the service returns is not part of what
     * is tested.
     */
    private static List<String> sorted(List<String> names) {
        List<String> result = new ArrayList<>(names);
        result.sort(null);
        return result;
    }

    @Test
    void theAttachmentsPipelineFillsTheTextOfBinaryFields() throws Exception {
        // A null settings map is accepted.
        oss.createIndex("files", null, Map.of("properties", Map.of("name", Map.of("type", "keyword"), "file", Map.of("type", "binary"))));
        // The pipeline is named after the alias.
        assertFalse(oss.existsAttachmentsPipeline("files"));
        oss.prepareAttachmentsPipeline("files");
        assertTrue(oss.existsAttachmentsPipeline("files"));
        // The file content is sent as Base64 through the pipeline.
        oss.getClient().index(new IndexRequest("files").id("f1").setPipeline(oss.getAttachmentsPipelineName("files"))
                .source(Map.of("name", "f1", "file", Base64.getEncoder().encodeToString("hello attachment".getBytes())))
                .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE), RequestOptions.DEFAULT);
        Map<?, ?> source = oss.getClient().get(new org.opensearch.action.get.GetRequest("files", "f1"), RequestOptions.DEFAULT).getSourceAsMap();
        // The pipeline adds the field "bpc-attachment-file", named after the binary field "file".
        assertTrue(source.get("bpc-attachment-file") instanceof Map);
        assertTrue(oss.deleteAttachmentsPipeline("files"));
        assertFalse(oss.existsAttachmentsPipeline("files"));
    }

    @Test
    void reindexWaitsForItsTask() throws Exception {
        // Five documents with n from 0 to 4 go into the source index.
        String source = oss.createIndex("copy-source", null, null);
        for (int i = 0; i < 5; i++) {
            oss.getClient().index(new IndexRequest(source).id("d" + i).source(Map.of("n", i))
                    .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE), RequestOptions.DEFAULT);
        }
        String target = oss.createIndex(null, "copy-target_1", null, null);
        // The range n >= 2 matches 2, 3 and 4, so three documents are copied. The count right
        // after the call relies on reindex returning only once its task has finished.
        oss.reindex(source, target, QueryBuilders.rangeQuery("n").gte(2));
        assertEquals(3, count(target));
    }

    @Test
    void indexTemplatesFollowTheCoreSettingForBpcNamesOnly() throws Exception {
        Map<String, Object> body = Map.of("index_patterns", List.of("tpl-*"), "settings", Map.of("number_of_shards", 1));
        oss.createTemplate("bpc:old", body);
        oss.createTemplate("custom", Map.of("index_patterns", List.of("custom-*")));

        // An event shaped like a core module update carries new template and index creation
        // settings without going through the REST layer.
        Hashtable<String, Object> event = new Hashtable<>();
        event.put(EventRegistration.PROPERTY_MODULE_ID, "_core");
        event.put(EventRegistration.PROPERTY_SETTING, List.of(
                new SimpleSettingImpl("indexTemplates", Map.of("bpc:new", body, "other", body)),
                new SimpleSettingImpl("indexCreationSettings", Map.of("number_of_replicas", 0))));
        BackendTestSupport.service(EventManager.class).fireEvent(EventRegistration.TOPIC_MODULE_UPDATED, event);

        // Polls until only "bpc:new" has the "bpc:" prefix, meaning "bpc:old" was removed.
        BackendTestSupport.awaitTrue(() -> {
            try {
                return oss.getTemplateNamesWithPrefix("bpc:").equals(Set.of("bpc:new"));
            } catch (OpenSearchRelatedException ex) {
                return false;
            }
        });
        // The template "custom", which lacks the prefix, is left alone, and "other" from the
        // setting is not created.
        assertTrue(oss.getTemplateNames().contains("custom"));
        assertFalse(oss.getTemplateNames().contains("other"));
        // The default index creation settings are also replaced from the same event.
        BackendTestSupport.awaitTrue(() -> Map.of("number_of_replicas", 0).equals(oss.getDefaultIndexCreationSettings()));
    }

    @Test
    void indexStateCreatesAMissingIndexOnceAndAgainAfterItWasDeleted() throws Exception {
        BpcIndexState state = oss.getIndexState("prepared");
        AtomicInteger creations = new AtomicInteger();
        // Four threads call prepareUsing at once on one state object, and exactly one of them runs
        // the creation callback.
        ExecutorService executor = Executors.newFixedThreadPool(4);
        List<Future<?>> calls = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            calls.add(executor.submit(() -> {
                state.prepareUsing(service -> {
                    creations.incrementAndGet();
                    return service.createIndex("prepared", null, null);
                });
                return null;
            }));
        }
        for (Future<?> call : calls) {
            call.get();
        }
        executor.shutdown();
        assertEquals(1, creations.get());
        assertTrue(state.isValid());

        // Deleting the index behind the alias makes the state invalid, so the next prepareUsing
        // creates it again.
        oss.deleteIndex(oss.getBpcIndexNameForAlias("prepared"));
        assertFalse(state.isValid());
        state.prepareUsing(service -> {
            creations.incrementAndGet();
            return service.getManagedIndicesHandler().createManagedIndex("prepared");
        });
        assertEquals(2, creations.get());
        assertTrue(oss.existsIndex("prepared"));
    }

    @Test
    void managedIndexCreationTakesTheWildcardConfig() throws Exception {
        // Only the name with a hyphen after "bpc-store" counts as managed.
        assertTrue(oss.getManagedIndicesHandler().isManagedIndex("bpc-store-orders"));
        assertFalse(oss.getManagedIndicesHandler().isManagedIndex("bpc-storeorders"));
        // The managed index carries its alias and a readRestriction mapping with keyword roles,
        // and it is hidden, while the configuration index is not.
        String index = oss.getManagedIndicesHandler().createManagedIndex("bpc-store-orders");
        assertEquals(Set.of("bpc-store-orders"), oss.getAliasesForIndexName(index));
        Map<?, ?> readRestriction = (Map<?, ?>) ((Map<?, ?>) oss.getMapping(index).get("properties")).get("readRestriction");
        assertEquals(Map.of("type", "keyword"), ((Map<?, ?>) readRestriction.get("properties")).get("roles"));
        assertTrue(oss.getIndexInfos().get(index).isHidden());
        assertFalse(oss.getIndexInfos().get(oss.getBpcIndexNameForAlias("bpc-configuration")).isHidden());
    }

    @Test
    void missingIndicesAndMappingsAreReportedAsSuch() throws Exception {
        // An unknown name is reported as a missing index, and a wildcard matching nothing as a
        // missing mapping.
        assertThrows(OpenSearchIndexNotFoundException.class, () -> oss.getMappingMetaData("missing"));
        assertThrows(OpenSearchIndexMappingNotFoundException.class, () -> oss.getMappingMetaData("nomatch-*"));
        OpenSearchRelatedException noIndex = assertThrows(OpenSearchRelatedException.class, () -> oss.getBpcIndexNameForAlias("nowhere"));
        // The error message for an unknown alias has no unresolved "${" placeholder left in it.
        assertFalse(noIndex.getMessage().contains("${"), noIndex.getMessage());
        // Passing null for both alias and name fails with a NullPointerException.
        assertThrows(NullPointerException.class, () -> oss.createIndex(null, null, null, null));
    }
}
