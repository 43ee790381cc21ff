/*
 * Static helpers that turn settings into documents and back, and run the index, delete,
 * delete-by-query and search calls against the configuration alias, wrapping IOException and
 * OpenSearchException in OpenSearchRelatedException. Document ids are built from module id,
 * instance id and setting name, so storing the same setting again overwrites its document.
 */
package de.solnotor.bpc.core.opensearch;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import org.opensearch.OpenSearchException;
import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.index.reindex.DeleteByQueryRequest;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps settings in the index behind alias bpc-configuration, one document per setting with the
 * fields moduleId, instanceId, instanceType, name and value.
 */
public final class ModuleConfigurationPersistenceHandler {

    public static final String INDEX_ALIAS = "bpc-configuration";
    /**
     * Upper bound on the hits of one search; matches beyond the first 10000 are not returned.
     */
    private static final int MAX_SETTINGS = 10000;

    private ModuleConfigurationPersistenceHandler() {
    }

    /**
     * For moduleId m, instanceId i1 and name timeout the id is m/i1/timeout; storeSetting and
     * removeSetting both build it this way, so they reach the same document.
     */
    public static String documentId(String moduleId, String instanceId, String settingName) {
        return moduleId + "/" + instanceId + "/" + settingName;
    }

    /**
     * instanceType is stored beside the setting (ModuleManagerImpl passes null for a module's own
     * settings); the IMMEDIATE refresh makes the write visible to the next search.
     */
    public static void storeSetting(OpenSearchService oss, String instanceType, Setting setting) throws OpenSearchRelatedException {
        Map<String, Object> source = new HashMap<>();
        source.put("moduleId", setting.getModuleId());
        source.put("instanceId", setting.getInstanceId());
        source.put("instanceType", instanceType);
        source.put("name", setting.getName());
        source.put("value", setting.getValue());
        try {
            oss.getClient().index(new IndexRequest(INDEX_ALIAS)
                    .id(documentId(setting.getModuleId(), setting.getInstanceId(), setting.getName()))
                    .source(source)
                    .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE), RequestOptions.DEFAULT);
        } catch (IOException | OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    public static void removeSetting(OpenSearchService oss, Setting setting) throws OpenSearchRelatedException {
        try {
            // Removes one document by its computed id; the IMMEDIATE refresh means a following
            // read no longer finds it.
            oss.getClient().delete(new DeleteRequest(INDEX_ALIAS, documentId(setting.getModuleId(), setting.getInstanceId(), setting.getName()))
                    .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE), RequestOptions.DEFAULT);
        } catch (IOException | OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    public static void removeInstanceSettings(OpenSearchService oss, String moduleId, String instanceId) throws OpenSearchRelatedException {
        try {
            // Both term filters must match, so only the documents of that one instance of that
            // module are deleted; refresh true makes the removal searchable at once.
            oss.getClient().deleteByQuery(new DeleteByQueryRequest(INDEX_ALIAS)
                    .setQuery(QueryBuilders.boolQuery()
                            .filter(QueryBuilders.termQuery("moduleId", moduleId))
                            .filter(QueryBuilders.termQuery("instanceId", instanceId)))
                    .setRefresh(true), RequestOptions.DEFAULT);
        } catch (IOException | OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    /**
     * The stored documents of a module's settings, its own and its instances'.
     */
    public static List<Map<String, Object>> readModuleDocuments(OpenSearchService oss, String moduleId) throws OpenSearchRelatedException {
        // A term query on moduleId alone, so module-level and instance documents come back
        // together; callers split them by instanceId.
        return search(oss, INDEX_ALIAS, QueryBuilders.termQuery("moduleId", moduleId));
    }

    /**
     * Searches the given index name rather than the alias, matching every document, and turns each
     * document into a setting.
     */
    public static List<Setting> readAllSettingsFromBpcConfigurationIndex(OpenSearchService oss, String indexName) throws OpenSearchRelatedException {
        List<Setting> settings = new ArrayList<>();
        for (Map<String, Object> document : search(oss, indexName, QueryBuilders.matchAllQuery())) {
            settings.add(toSetting(document));
        }
        return settings;
    }

    public static Setting toSetting(Map<String, Object> document) {
        // The value is taken as stored, with no type conversion; name, moduleId and instanceId are
        // cast to String.
        SimpleSettingImpl setting = new SimpleSettingImpl((String) document.get("name"), document.get("value"));
        setting.setModuleId((String) document.get("moduleId"));
        setting.setInstanceId((String) document.get("instanceId"));
        return setting;
    }

    private static List<Map<String, Object>> search(OpenSearchService oss, String index, QueryBuilder query) throws OpenSearchRelatedException {
        try {
            List<Map<String, Object>> documents = new ArrayList<>();
            // Each hit's source map becomes one list entry, in the order the search returned them.
            SearchHit[] hits = oss.getClient().search(new SearchRequest(index)
                    .source(new SearchSourceBuilder().query(query).size(MAX_SETTINGS)), RequestOptions.DEFAULT).getHits().getHits();
            for (SearchHit hit : hits) {
                documents.add(hit.getSourceAsMap());
            }
            return documents;
        } catch (IOException | OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }
}
