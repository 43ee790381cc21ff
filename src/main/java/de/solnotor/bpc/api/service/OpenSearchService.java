/*
 * Declares the contract of a service around an OpenSearch cluster, registered as a BpcService. It
 * hands out a RestHighLevelClient with its host, port, scheme and version, and groups operations
 * on indices, aliases, mappings, settings, per-index metadata values, templates, scroll ids,
 * attachment ingest pipelines and date formatting. Many of the operations declare the checked
 * OpenSearchRelatedException. Some read methods declare none, among them getMapping, getSettings,
 * getMetaDataValues and getModelVersion, so callers get no checked error from those. The
 * createIndex overloads that take a mapping return the created index name as a String instead of a
 * boolean.
 */
package de.solnotor.bpc.api.service;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.exception.OpenSearchIndexMappingNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.opensearch.BpcIndexInfo;
import de.solnotor.bpc.api.opensearch.BpcIndexState;
import de.solnotor.bpc.api.opensearch.IndexInfo;
import de.solnotor.bpc.api.opensearch.ManagedIndicesHandler;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.client.RestClientBuilder;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.client.tasks.TaskId;
import org.opensearch.cluster.metadata.MappingMetadata;
import org.opensearch.common.settings.Settings;
import org.opensearch.index.query.QueryBuilder;

public interface OpenSearchService extends BpcService {

    /**
     * Single-method callback that createClient passes the RestClientBuilder to. Because it has one
     * abstract method, callers can supply it as a lambda.
     */
    interface CreateClientCustomizerCallback {
        void customize(RestClientBuilder builder);
    }

    /**
     * Takes no customizer. A client whose builder must be adjusted is obtained through
     * createClient instead.
     */
    RestHighLevelClient getClient();

    String getHost();

    int getPort();

    String getScheme();

    String getOpenSearchVersion();

    /**
     * The customizer receives the RestClientBuilder, so anything a caller wants changed on the
     * builder goes into its customize method.
     */
    RestHighLevelClient createClient(CreateClientCustomizerCallback customizer);

    /**
     * Works as a pair with getDefaultIndexCreationSettings, which reads back the same map type.
     */
    void setDefaultIndexCreationSettings(Map<String, Object> settings);

    Map<String, Object> getDefaultIndexCreationSettings();

    /**
     * Uses the raw List type, so no element type is checked for dynamic templates and callers must
     * know the element shape themselves.
     */
    void setDefaultDynamicTemplates(List settings);

    List getDefaultDynamicTemplates();

    ManagedIndicesHandler getManagedIndicesHandler();

    /**
     * Takes the same indexName key as getIndexState but answers with a boolean. Neither method
     * declares a checked exception.
     */
    boolean hasIndexState(String indexName);

    BpcIndexState getIndexState(String indexName);

    boolean existsIndex(String indexName) throws OpenSearchRelatedException;

    /**
     * Two overloads take only a name or a name plus settings and report success as a boolean. The
     * mapping overloads below return a name instead.
     */
    boolean createIndex(String indexName) throws OpenSearchRelatedException;

    boolean createIndex(String indexName, Map<String, Object> settings) throws OpenSearchRelatedException;

    /**
     * Creates a new index with the given settings and mapping.
     *
     * @param indexName main parameter. not unique
     * @param settings  index settings
     * @param mapping   index mapping
     * @return the new index name
     * @throws OpenSearchRelatedException if any error during creation
     */
    String createIndex(String indexName, Map<String, Object> settings, Map<String, Object> mapping) throws OpenSearchRelatedException;

    /**
     * same as {@link #createIndex(String, Map, Map)} but allows to choose the alias in advance.
     *
     * @param indexName main parameter. not unique
     * @param alias     the alias
     * @param settings  index settings
     * @param mapping   index mapping
     * @return the new index name
     * @throws OpenSearchRelatedException if any error during creation
     */
    String createIndex(String indexName, String alias, Map<String, Object> settings, Map<String, Object> mapping) throws OpenSearchRelatedException;

    Map<String, Object> getMapping(String indexName);

    /**
     * Declares separate exceptions for a missing index and a missing mapping, so callers can tell
     * the two apart from a general OpenSearch failure.
     */
    MappingMetadata getMappingMetaData(String indexName) throws OpenSearchIndexMappingNotFoundException, OpenSearchIndexNotFoundException, OpenSearchRelatedException;

    Map<String, Object> getSettings(String indexName);

    Map<String, String> getFieldsTypeMapping(String indexName);

    Set<String> getFieldNamesOfType(String indexName, String fieldType);

    /**
     * Takes the source index first and the target second, the same order reindex uses.
     */
    boolean copyIndexMapping(String sourceIndex, String targetIndex) throws OpenSearchRelatedException;

    boolean hasDynamicTemplatesMapping(String indexName);

    boolean hasDynamicTemplatesMapping(Map<String, Object> mapping);

    boolean deleteIndex(String indexName) throws OpenSearchRelatedException;

    boolean closeIndex(String indexName) throws OpenSearchRelatedException;

    boolean openIndex(String indexName) throws OpenSearchRelatedException;

    /**
     * Together with aliasFromBpcIndexName and getCreationTimestampOfIndexName, this converts
     * between an alias and the index names built for it.
     */
    String newIndexNameForAlias(String alias);

    String aliasFromBpcIndexName(String index);

    long getCreationTimestampOfIndexName(String index, String alias);

    boolean addAliasToIndex(String index, String alias) throws OpenSearchRelatedException;

    /**
     * The alias comes first here and in removeAlias, while addAliasToIndex takes the index first.
     * Swapping the arguments still compiles because both are Strings.
     */
    boolean moveAlias(String alias, String index) throws OpenSearchRelatedException;

    boolean removeAlias(String alias, String index) throws OpenSearchRelatedException;

    @NotNull
    Set<String> getAliasesOfAllIndices() throws OpenSearchRelatedException;

    @NotNull
    Set<String> getAliasesForIndexName(String index) throws OpenSearchRelatedException;

    @NotNull
    Set<String> getIndexNamesWithAlias(String alias) throws OpenSearchRelatedException;

    @NotNull
    String getBpcIndexNameForAlias(String alias) throws OpenSearchRelatedException;

    @NotNull
    List<String> getAllIndexNamesWithPrefix(String prefixFilter) throws OpenSearchRelatedException;

    @NotNull
    List<String> getAllBpcIndexNamesWithAlias(String alias) throws OpenSearchRelatedException;

    /**
     * Varargs, so flushIndices and this method accept any number of index names, including none.
     */
    void refreshIndices(String... indexNames) throws OpenSearchRelatedException;

    void flushIndices(String... indexNames) throws OpenSearchRelatedException;

    void reindex(String sourceIndex, String targetIndex, QueryBuilder queryBuilder) throws OpenSearchRelatedException;

    /**
     * maxBlocking bounds how long the caller is held while the task is polled. It is a long with
     * no unit in the signature.
     */
    void waitForTaskCompletionByPollingStatus(TaskId taskId, long maxBlocking) throws OpenSearchRelatedException;

    Map<String, Object> getMetaDataValues(String indexName);

    /**
     * The map form sets several metadata values in one call. The single-key setters and getters
     * below work on one key at a time.
     */
    boolean setMetaDataValues(String indexName, Map<String, Object> values) throws OpenSearchRelatedException;

    Object getMetaDataValue(String indexName, String key);

    boolean setMetaDataValue(String indexName, String key, Object value) throws OpenSearchRelatedException;

    boolean removeMetaDataValue(String indexName, String key) throws OpenSearchRelatedException;

    /**
     * Returns a primitive int, so an index without a stored version must still yield some int.
     */
    int getModelVersion(String indexName);

    boolean setModelVersion(String indexName, int version) throws OpenSearchRelatedException;

    boolean updateIndexSettings(String indexName, Settings.Builder settings) throws OpenSearchRelatedException;

    boolean updateIndexMapping(String indexName, Map<String, Object> mapping) throws OpenSearchRelatedException;

    @NotNull
    Set<String> getTemplateNames() throws OpenSearchRelatedException;

    @NotNull
    Set<String> getTemplateNamesWithPrefix(String prefixFilter) throws OpenSearchRelatedException;

    boolean deleteTemplate(String templateName) throws OpenSearchRelatedException;

    boolean createTemplate(String templateName, Map<String, Object> body) throws OpenSearchRelatedException;

    void prepareManagedIndices(Map<String, Object> managedIndices) throws OpenSearchRelatedException;

    /**
     * Two overloads release a scroll either from a SearchResponse or from a raw scroll id string.
     */
    boolean releaseScrollId(SearchResponse search);

    boolean releaseScrollId(String scrollId);

    Map<String, IndexInfo> getIndexInfos() throws OpenSearchRelatedException;

    boolean isOpen(String indexName) throws OpenSearchRelatedException;

    boolean isClosed(String indexName) throws OpenSearchRelatedException;

    /**
     * Declares InterruptedException, so callers must handle interruption while waiting.
     */
    boolean waitForOpenSearch(int timeoutDuration, String[] names) throws InterruptedException;

    List<Map<String, Object>> getIndexCatalog() throws OpenSearchRelatedException;

    Map<String, Object> getFilesystemStats() throws OpenSearchRelatedException;

    List<Map<String, Object>> getInstalledPlugins() throws OpenSearchRelatedException;

    String getAttachmentsPipelineName(String targetIndex);

    void prepareAttachmentsPipeline(String targetIndex) throws OpenSearchRelatedException;

    boolean existsAttachmentsPipeline(String pipelineName) throws OpenSearchRelatedException;

    boolean deleteAttachmentsPipeline(String pipelineName) throws OpenSearchRelatedException;

    /**
     * java.sql.Date and Timestamp extend java.util.Date, so Java picks the overload by the
     * argument's static type. A Timestamp held in a Date variable goes to this Date version.
     */
    String formatForOpenSearch(Date dateValue);

    String formatForOpenSearch(java.sql.Date dateValue);

    String formatForOpenSearch(Timestamp dateValue);

    String formatForOpenSearch(Instant dateValue);

    boolean removeAllReadOnlyFlags() throws OpenSearchRelatedException;

    /**
     * Two lookups produce a BpcIndexInfo, one keyed by concrete index name and one by alias.
     */
    BpcIndexInfo getBpcIndexInfoUsingIndexName(String indexName) throws OpenSearchRelatedException;

    BpcIndexInfo getBpcIndexInfoUsingIndexAlias(String indexAlias) throws OpenSearchRelatedException;

    void refreshOpenSearchIndexTemplates(Setting setting) throws OpenSearchRelatedException;

}
