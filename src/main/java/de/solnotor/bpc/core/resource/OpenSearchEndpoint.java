/*
 * Exposes administrative REST operations on OpenSearch indices: listing them, grouping them by
 * alias, showing settings and mappings, deleting an index, previewing a reindex and running one.
 * Each request gets its services from trackers that onStartup creates, so onStartup must run
 * before any request is served. Failures become error responses built with the error response
 * service tracker. The reindex endpoints and listIndices share the currentlyReindexing map under
 * REINDEXING_LOCK: reindexIndex registers the source index before any work and removes it at the
 * end, both reindex endpoints refuse an index that is already registered, and listIndices flags
 * registered sources and targets as running.
 */
package de.solnotor.bpc.core.resource;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.jaxrs.annotation.JacksonFeatures;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auditlog.SystemAuditLog;
import de.solnotor.bpc.api.auditlog.UserAuditLog;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.opensearch.IndexInfo;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.api.service.ExtOpenSearchService;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.replicator.ReindexAction;
import de.solnotor.bpc.core.replicator.ReindexActionException;
import de.solnotor.bpc.core.replicator.ReplicationJob;
import de.solnotor.bpc.core.replicator.ReplicationManager;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;
import de.solnotor.bpc.logservice.LogServiceModule;
import de.solnotor.bpc.logservice.LogServiceModuleInstance;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.ObjectMapperPool;
import de.solnotor.bpc.util.SetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.osgi.framework.BundleContext;

/**
 * JAX-RS resource under the path "opensearch". Each method is gated by role-or-right or session
 * annotations, and one instance holds the reindexing state that its methods share.
 */
@Path("opensearch")
public class OpenSearchEndpoint {

    private static final Logger LOG = Logger.getLogger(OpenSearchEndpoint.class.getName());

    /**
     * Used to create the service trackers and passed to every ReindexAction built here.
     */
    private final BundleContext bundleContext;
    /**
     * The trackers are assigned only in onStartup, so they are null until it has run.
     */
    private BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
    private BpcServicesTracker<ExtOpenSearchService> extOpenSearchServiceTracker;
    private BpcServicesTracker<ReplicationManager> replicationManagerTracker;
    private BpcServicesTracker<ModuleManager> moduleManagerTracker;
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

    /**
     * Every read and write of currentlyReindexing happens inside a synchronized block on this
     * object, because the map is a plain HashMap and not thread-safe by itself.
     */
    private static final Object REINDEXING_LOCK = new Object();
    /**
     * Maps a source index name to the name of its reindex target. The value is null from
     * registration until the ReindexAction is built and knows its target name. A key is present
     * only while reindexIndex runs for that index.
     */
    private final Map<String, String> currentlyReindexing;

    public OpenSearchEndpoint(BundleContext bundleContext) {
        LOG.info("OpenSearchEndpoint bundleContext=" + bundleContext);
        this.bundleContext = bundleContext;
        this.currentlyReindexing = new HashMap<>();
    }

    /**
     * Creates one tracker per service type that the request methods query through getService.
     */
    public void onStartup() {
        LOG.info("onStartup");
        openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
        extOpenSearchServiceTracker = new BpcServicesTracker<>(bundleContext, ExtOpenSearchService.class);
        replicationManagerTracker = new BpcServicesTracker<>(bundleContext, ReplicationManager.class);
        moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
    }

    public void onShutdown() {
        LOG.info("onShutdown");
        BpcServicesTracker.stopAll(this);
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @JacksonFeatures(serializationDisable = {SerializationFeature.FAIL_ON_EMPTY_BEANS})
    @BpcRoleOrRightRequired(role = "OPENSEARCH_ADMIN", right = "OPENSEARCH_LIST_INDICES", message = "Not allowed to handle OpenSearch indices")
    @Path("/indices")
    public Response listIndices(
            @Context HttpHeaders hh
    ) {
        // Gets all index infos, then marks each one that is the source or the target of a running
        // reindex. For example, with "logs-1" -> "logs-2" registered, both entries are flagged. A
        // registered source whose target is still null flags only the source.
        LOG.info("listIndices");
        try {
            OpenSearchService oss = this.openSearchServiceTracker.getService();
            Map<String, IndexInfo> indexInfos = oss.getIndexInfos();
            // Holding the lock while iterating stops reindexIndex from adding or removing entries
            // mid-loop, which could otherwise make the HashMap iterator throw
            // ConcurrentModificationException.
            synchronized (REINDEXING_LOCK) {
                for (String reindexSource : this.currentlyReindexing.keySet()) {
                    String reindexTarget = this.currentlyReindexing.get(reindexSource);
                    // The containsKey checks skip registered names that are absent from the
                    // returned info map, so the lookup never yields null.
                    if (reindexSource != null) {
                        if (indexInfos.containsKey(reindexSource)) {
                            IndexInfo reindexSourceIndexInfo = indexInfos.get(reindexSource);
                            reindexSourceIndexInfo.setReindexRunning(true);
                        }
                    }
                    if (reindexTarget != null) {
                        if (indexInfos.containsKey(reindexTarget)) {
                            IndexInfo reindexTargetIndexInfo = indexInfos.get(reindexTarget);
                            reindexTargetIndexInfo.setReindexRunning(true);
                        }
                    }
                }
            }
            // Only the IndexInfo values are returned, as a JSON array. FAIL_ON_EMPTY_BEANS is
            // disabled above so beans without serializable properties do not fail serialization.
            return Response.ok(indexInfos.values()).build();
        } catch (Exception ex) {
            // Any exception becomes an error response in the language taken from the request
            // headers.
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(this.errorResponseServiceTracker).build();
        }
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @BpcUserSessionRequired
    @Path("/indices/compact")
    public Response getCompactIndicesList(
            @Context HttpHeaders hh
    ) {
        LOG.info("getCompactIndicesList");
        try {
            OpenSearchService oss = this.openSearchServiceTracker.getService();
            Map<String, Set<String>> result = new HashMap<>();
            Map<String, IndexInfo> indexInfos = oss.getIndexInfos();
            // Builds a map from alias to index names, using open, non-hidden indices only. An
            // index with aliases is added under each of its aliases; an index without aliases
            // appears under its own name with an empty set. For example, "a1" and "a2" both
            // aliased "logs" plus "b" without an alias give {"logs": {"a1","a2"}, "b": {}}.
            for (String indexName : indexInfos.keySet()) {
                IndexInfo indexInfo = indexInfos.get(indexName);
                if (!indexInfo.isInState("open")) {
                    continue;
                }
                if (indexInfo.isHidden()) {
                    continue;
                }
                if (indexInfo.getAliases().isEmpty()) {
                    result.put(indexName, new HashSet<>());
                } else {
                    for (String alias : indexInfo.getAliases()) {
                        if (result.containsKey(alias)) {
                            Set<String> alreadySetAlternativeNames = result.get(alias);
                            alreadySetAlternativeNames.add(indexName);
                        } else {
                            Set<String> alternativeNames = new HashSet<>();
                            alternativeNames.add(indexName);
                            result.put(alias, alternativeNames);
                        }
                    }
                }
            }
            // Flattens the map into a list of {"alias", "indices"} objects. The order follows
            // HashMap iteration, so it is not stable between calls.
            List<Map<String, Object>> resultList = new ArrayList<>();
            for (Map.Entry<String, Set<String>> stringSetEntry : result.entrySet()) {
                Map<String, Object> entry = new HashMap<>();
                entry.put("alias", stringSetEntry.getKey());
                entry.put("indices", stringSetEntry.getValue());
                resultList.add(entry);
            }
            return Response.ok(resultList).build();
        } catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(this.errorResponseServiceTracker).build();
        }
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @JacksonFeatures(serializationDisable = {SerializationFeature.FAIL_ON_EMPTY_BEANS})
    @BpcRoleOrRightRequired(role = "OPENSEARCH_ADMIN", right = "OPENSEARCH_GET_MAPPING", message = "Not allowed to handle OpenSearch indices")
    @Path("/indices/mapping/{indexName}")
    public Response getMapping(
            @PathParam("indexName") String indexName,
            @Context UserSession userSession,
            @Context HttpHeaders hh
    ) {
        // Returns the settings and mappings of the named index as one object. Unlike the reindex
        // preview, the settings here are neither cleaned nor sorted.
        LOG.info("getMapping indexName=" + indexName);
        try {
            OpenSearchService oss = this.openSearchServiceTracker.getService();
            Map<String, Object> result = new HashMap<>();
            result.put("settings", oss.getSettings(indexName));
            result.put("mappings", oss.getMapping(indexName));
            return Response.ok(result).build();
        } catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(this.errorResponseServiceTracker).build();
        }
    }

    @DELETE
    @JacksonFeatures(serializationDisable = {SerializationFeature.FAIL_ON_EMPTY_BEANS})
    @BpcRoleOrRightRequired(role = "OPENSEARCH_ADMIN", right = "OPENSEARCH_DELETE_INDEX", message = "Not allowed to handle OpenSearch indices")
    @Path("/indices/operations/{indexName}")
    public Response deleteIndex(
            @PathParam("indexName") String indexName,
            @Context UserSession userSession,
            @Context HttpHeaders hh
    ) {
        LOG.info("deleteIndex indexName=" + indexName);
        try {
            // There are three outcomes. If the service returns true, the response is 200 with a
            // text message. If it returns false or throws OpenSearchRelatedException, the response
            // is a plain-text 500, and that exception is neither logged nor passed to the error
            // response service. Any other exception, including one from getting the service, is
            // logged and mapped by ErrorResponse.
            ExtOpenSearchService extOpenSearchService = this.extOpenSearchServiceTracker.getService();
            try {
                if (!extOpenSearchService.deleteIndex(indexName, userSession)) {
                    return Response.serverError().status(500).entity("Index " + indexName + " was not deleted").build();
                }
                return Response.ok("Index " + indexName + " successfully deleted").build();
            } catch (OpenSearchRelatedException ex) {
                return Response.serverError().status(500).entity("Index " + indexName + " was not deleted").build();
            }
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to delete the index '" + indexName + "'.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(this.errorResponseServiceTracker).build();
        }
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @BpcRoleOrRightRequired(role = "OPENSEARCH_ADMIN", right = "OPENSEARCH_REINDEX", message = "Not allowed to handle OpenSearch indices")
    @Path("/indices/reindex/{indexName}")
    public Response getReindexIndexInfo(
            @PathParam("indexName") String indexName,
            @QueryParam("copyIndexMapping") @DefaultValue("true") boolean copyIndexMapping,
            @QueryParam("copyMetaData") @DefaultValue("true") boolean copyMetaData,
            @Context UserSession userSession,
            @Context HttpHeaders hh
    ) {
        LOG.info("getReindexIndexInfo indexName=" + indexName + ", copyIndexMapping=" + copyIndexMapping + ", copyMetaData=" + copyMetaData);
        // The check reads the map under the lock but registers nothing. The preview therefore
        // never blocks a reindex, and a reindex may start right after this check passes.
        synchronized (REINDEXING_LOCK) {
            if (this.currentlyReindexing.containsKey(indexName)) {
                return ErrorResponse.forException(
                                new ReindexActionException(
                                        CoreErrorCode.REINDEX_ACTION_ALREADY_STARTED,
                                        "Reindex of index '${index}' is already running.",
                                        MapUtil.mapOf("index", indexName)
                                )
                        )
                        .usingTracker(this.errorResponseServiceTracker)
                        .languageFrom(hh)
                        .build();
            }
        }
        // Builds a ReindexAction the same way reindexIndex does, except that
        // deleteSourceIndexAfterwards is always false. It never calls perform and only reads the
        // source settings and mappings and those planned for the target.
        try {
            OpenSearchService oss = this.openSearchServiceTracker.getService();
            ReplicationManager replicationManager = this.replicationManagerTracker.getService();
            ModuleManager moduleManager = this.moduleManagerTracker.getService();
            // The module with id "logservice" is cast to LogServiceModule. If that id maps to
            // another module type, the resulting ClassCastException is caught below.
            LogServiceModule logServiceModule = (LogServiceModule) moduleManager.getModuleById("logservice");
            Set<String> aliasesForIndexName = oss.getAliasesForIndexName(indexName);
            List<ReplicationJob> relatedReplicationJobs = replicationManager.getJobsUsingTargetIndexAliases(aliasesForIndexName);
            List<LogServiceModuleInstance> relatedLogServices = logServiceModule.getLogServicesUsingTargetIndexAliases(aliasesForIndexName);
            Map defaultIndexCreationSettings = oss.getDefaultIndexCreationSettings();
            List defaultDynamicTemplates = oss.getDefaultDynamicTemplates();
            ReindexAction reindexAction = new ReindexAction(
                    this.bundleContext,
                    oss,
                    indexName,
                    copyIndexMapping,
                    copyMetaData,
                    false,
                    defaultIndexCreationSettings,
                    defaultDynamicTemplates
            );
            reindexAction.setRelatedReplicationJobs(relatedReplicationJobs);
            reindexAction.setRelatedLogServices(relatedLogServices);

            // Builds JSON by joining four serialized maps into
            // {"source":{"settings":...,"mappings":...},"target":{"settings":...,"mappings":...}}.
            // The embedded spaces are insignificant JSON whitespace. Settings are cleaned and
            // every map is sorted by key, so source and target can be compared entry by entry.
            String result = "";
            result += "{";
            result += "  \"source\": {";
            result += "    \"settings\":" + mapSortedByKeysAsJsonString(cleanupSettingsMap(reindexAction.getSourceIndexSettings()));
            result += "    ,";
            result += "    \"mappings\":" + mapSortedByKeysAsJsonString(reindexAction.getSourceIndexMappings());
            result += "  },";
            result += "  \"target\": {";
            result += "    \"settings\":" + mapSortedByKeysAsJsonString(cleanupSettingsMap(reindexAction.getIndexSettingsOfTemporarilyCreateTargetIndex()));
            result += "    ,";
            result += "    \"mappings\":" + mapSortedByKeysAsJsonString(reindexAction.getTargetIndexMappings());
            result += "  }";
            result += "}";
            return Response.ok(result).build();
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to get the reindex infos of the index '" + indexName + "'.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(this.errorResponseServiceTracker).build();
        }
    }

    /**
     * Copies the settings map without the top-level keys creation_date, uuid, version and
     * provided_name, so the source and target settings are compared on the remaining keys. Only
     * top-level keys are checked, and values, including nested maps, are put into the copy as they
     * are. For example, {"number_of_shards": 1, "uuid": "x"} gives {"number_of_shards": 1}. A null
     * map throws NullPointerException at keySet.
     */
    private Map<String, Object> cleanupSettingsMap(Map<String, Object> settingsMap) {
        Set<String> irrelevantSettingNamesToIgnore = SetUtil.setOf(
                "creation_date",
                "uuid",
                "version",
                "provided_name"
        );
        Map<String, Object> result = new HashMap<>();
        for (String settingName : settingsMap.keySet()) {
            if (irrelevantSettingNamesToIgnore.contains(settingName)) {
                continue;
            }
            result.put(settingName, settingsMap.get(settingName));
        }
        return result;
    }

    /**
     * Sorting map entries by key makes the output independent of HashMap order, so maps with equal
     * content serialize to the same string. A failure throws JsonProcessingException, which the
     * preview's catch turns into an error response.
     */
    private String mapSortedByKeysAsJsonString(Map<String, ?> map) throws JsonProcessingException {
        ObjectMapper om = ObjectMapperPool.createCustomizedObjectMapper();
        om.configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);
        return om.writeValueAsString(map);
    }

    @POST
    @BpcRoleOrRightRequired(role = "OPENSEARCH_ADMIN", right = "OPENSEARCH_REINDEX", message = "Not allowed to handle OpenSearch indices")
    @Path("/indices/reindex/{indexName}")
    public Response reindexIndex(
            @PathParam("indexName") String indexName,
            @QueryParam("copyIndexMapping") @DefaultValue("true") boolean copyIndexMapping,
            @QueryParam("copyMetaData") @DefaultValue("true") boolean copyMetaData,
            @QueryParam("deleteSourceIndexAfterwards") @DefaultValue("false") boolean deleteSourceIndexAfterwards,
            @Context UserSession userSession,
            @Context HttpHeaders hh
    ) {
        LOG.info("reindexIndex indexName=" + indexName + ", copyIndexMapping=" + copyIndexMapping + ", copyMetaData=" + copyMetaData + ", deleteSourceIndexAfterwards=" + deleteSourceIndexAfterwards);
        // The check and the registration happen in one synchronized block, so they are atomic. Of
        // two concurrent requests for the same index, only one gets past; the other receives
        // REINDEX_ACTION_ALREADY_STARTED.
        synchronized (REINDEXING_LOCK) {
            if (this.currentlyReindexing.containsKey(indexName)) {
                return ErrorResponse.forException(
                                new ReindexActionException(
                                        CoreErrorCode.REINDEX_ACTION_ALREADY_STARTED,
                                        "Reindex of index '${index}' is already running.",
                                        MapUtil.mapOf("index", indexName)
                                )
                        )
                        .usingTracker(this.errorResponseServiceTracker)
                        .languageFrom(hh)
                        .build();
            }
            // The index is registered with a null target before any lookup, so it is already
            // blocked while services and related jobs are fetched. The outer finally removes it
            // whatever happens after this point.
            this.currentlyReindexing.put(indexName, null);
        }
        try {
            OpenSearchService oss = this.openSearchServiceTracker.getService();
            ReplicationManager replicationManager = this.replicationManagerTracker.getService();
            ModuleManager moduleManager = this.moduleManagerTracker.getService();
            // Modules are looked up by class here, while the preview looks up the log service
            // module by id.
            CoreModule coreModule = moduleManager.getModuleByClass(CoreModule.class);
            LogServiceModule logServiceModule = moduleManager.getModuleByClass(LogServiceModule.class);
            Set<String> aliasesForIndexName = oss.getAliasesForIndexName(indexName);
            List<ReplicationJob> relatedReplicationJobs = replicationManager.getJobsUsingTargetIndexAliases(aliasesForIndexName);
            List<LogServiceModuleInstance> relatedLogServices = logServiceModule.getLogServicesUsingTargetIndexAliases(aliasesForIndexName);

            // Replication jobs are stopped only on a master server outside maintenance mode. The
            // same flag gates the restart in the finally block below, which also runs when
            // stopping or building the reindex action fails, so no stopped job stays stopped.
            boolean mustStopRelatedReplicationJobs = !coreModule.isMaintenanceModeEnabled() && coreModule.isMasterServer();
            try {
                if (mustStopRelatedReplicationJobs) {
                    for (ReplicationJob relatedReplicationJob : relatedReplicationJobs) {
                        replicationManager.stopReplicationJob(relatedReplicationJob.getId());
                        SystemAuditLog.info(
                                "ReplicationJobStopped",
                                "Replication job '" + relatedReplicationJob.getId() + "' stopped. Caused by reindex action of index '" + indexName + "'."
                        );
                    }
                }

                // The default creation settings and dynamic templates are read after related jobs
                // have been stopped. If reading them or building the action throws, the inner
                // finally still restarts those jobs.
                Map defaultIndexCreationSettings = oss.getDefaultIndexCreationSettings();
                List defaultDynamicTemplates = oss.getDefaultDynamicTemplates();
                ReindexAction reindexAction = new ReindexAction(
                        this.bundleContext,
                        oss,
                        indexName,
                        copyIndexMapping,
                        copyMetaData,
                        deleteSourceIndexAfterwards,
                        defaultIndexCreationSettings,
                        defaultDynamicTemplates
                );
                reindexAction.setRelatedReplicationJobs(relatedReplicationJobs);
                reindexAction.setRelatedLogServices(relatedLogServices);
                // Storing the target name lets listIndices flag the target index as reindexing too
                // while perform runs.
                synchronized (REINDEXING_LOCK) {
                    this.currentlyReindexing.put(indexName, reindexAction.getTargetIndexName());
                }
                // perform runs in the request thread, so the response is sent only after the
                // reindex finishes or fails. The user audit entry is written only if perform
                // returns normally.
                reindexAction.perform();
                UserAuditLog.info(
                        userSession,
                        "OpenSearchIndexReindexed",
                        "OpenSearch index '" + reindexAction.getSourceIndexName() + "' with the alias '" + reindexAction.getAliasName() + "' reindexed to '" + reindexAction.getTargetIndexName() + "'.",
                        reindexAction.getSourceIndexName(),
                        reindexAction.getTargetIndexName()
                );
            } finally {
                if (mustStopRelatedReplicationJobs) {
                    for (ReplicationJob relatedReplicationJob : relatedReplicationJobs) {
                        // Jobs are restarted with the ReplicationJob objects themselves, while
                        // they were stopped by id.
                        replicationManager.startReplicationJob(relatedReplicationJob);
                        SystemAuditLog.info(
                                "ReplicationJobRestarted",
                                "Replication job '" + relatedReplicationJob.getId() + "' restarted. Caused by reindex action of index '" + indexName + "'."
                        );
                    }
                }
            }
            // Reached only when perform and every restart succeeded. Otherwise the outer catch
            // logs the exception and maps it to an error response.
            return Response.ok("Index " + indexName + " successfully reindexed").build();
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to reindex the index '" + indexName + "'.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(this.errorResponseServiceTracker).build();
        } finally {
            // Deregistering in finally frees the index for new reindex requests after success,
            // failure or any exception. The early "already running" return happens before this
            // try, so it never removes an entry that belongs to another request.
            synchronized (REINDEXING_LOCK) {
                this.currentlyReindexing.remove(indexName);
            }
        }
    }
}
