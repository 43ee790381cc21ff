/*
 * Moves the documents of one OpenSearch index into a newly named index behind the same alias,
 * deciding the new index's settings and mappings from several sources. The constructor validates
 * the source index and its single alias, fixes the target name and snapshots the source settings,
 * mappings and managed-index config. Callers may then attach related replication jobs and log
 * services through the setters, before the target settings and mappings are computed. Settings and
 * mappings are resolved by precedence, with the managed config first and the constructor's
 * defaults last. perform creates the target, tunes it for bulk copying, copies optional metadata
 * and the documents, restores settings, moves the alias and then deletes or closes the source;
 * failures of the wrapped steps between creation and the alias move delete the target again.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.exception.LogServiceSettingsException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.replicator.shadowcopy.ShadowCopyTask;
import de.solnotor.bpc.logservice.LogServiceModuleInstance;
import de.solnotor.bpc.logservice.opensearch.OpenSearchLogService;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.opensearch.common.settings.Settings;
import org.osgi.framework.BundleContext;

/**
 * Each instance serves one reindex of one source index; the names, the alias and the source
 * snapshots are fixed in the constructor, while the related jobs and log services stay changeable
 * through their setters.
 */
public class ReindexAction {
    private static final Logger LOG = Logger.getLogger(ReindexAction.class.getName());

    private final BundleContext bundleContext;
    private final OpenSearchService oss;

    /**
     * The one alias found on the source index, checked against the alias derived from the source
     * name; it is the alias the target takes over.
     */
    private final String aliasName;
    private final String sourceIndexName;
    /**
     * Name obtained from the service for the alias; perform refuses to run if an index with this
     * name already exists.
     */
    private final String targetIndexName;

    /**
     * When false, the source mappings are not used as the base for the target, though managed,
     * job, log-service and template mappings can still be added.
     */
    private final boolean copyIndexMapping;
    /**
     * When true, perform copies the source's metadata values onto the target before the documents.
     */
    private final boolean copyMetaData;
    /**
     * Chooses in perform between deleting the source and closing it while pruning other indices of
     * the alias.
     */
    private final boolean deleteSourceIndexAfterwards;
    /**
     * Last fallback for the target settings, used when neither the managed config nor the
     * replication jobs supply any.
     */
    private final Map defaultIndexCreationSettings;
    /**
     * Fallback dynamic templates, used when the replication jobs supply none.
     */
    private final List defaultDynamicTemplates;

    /**
     * Snapshots read once in the constructor; the target computations copy them at the top level
     * instead of changing them, and perform logs them next to the new values.
     */
    private final Map<String, Object> sourceIndexSettings;
    private final Map<String, Object> sourceIndexMappings;

    /**
     * Config collected for the alias from the backend bundles; its "settings" entry replaces all
     * other settings sources and its "mappings" entry is merged over the source mappings in place
     * of job, log-service and template mappings.
     */
    private final Map<String, Object> managedIndexConfig;

    /**
     * Null or empty means no related replication job; it is read only when target settings,
     * mappings or perform are used, so it must be set before those calls.
     */
    private List<ReplicationJob> relatedReplicationJobs;
    /**
     * Same convention as the replication jobs, for log services that may write to the alias.
     */
    private List<LogServiceModuleInstance> relatedLogServices;


    //~ Konstruktor ========================================================================================================== 

    public ReindexAction(
      BundleContext bundleContext,
      OpenSearchService oss,
      String indexName,
      boolean copyIndexMapping,
      boolean copyMetaData,
      boolean deleteSourceIndexAfterwards,
      Map defaultIndexCreationSettings,
      List defaultDynamicTemplates) throws ReindexActionException {

        LOG.info("ReindexAction"
          + " bundleContext=" + bundleContext
          + ", oss=..."
          + ", indexName=" + indexName
          + ", copyIndexMapping=" + copyIndexMapping
          + ", copyMetaData=" + copyMetaData
          + ", deleteSourceIndexAfterwards=" + deleteSourceIndexAfterwards
          + ", defaultIndexCreationSettings=..."
          + ", defaultDynamicTemplate=...");

        // Used only for the comparison with the alias actually found on the index and for the
        // error message.
        String computedAliasName;

        this.bundleContext = bundleContext;
        this.oss = oss;
        this.sourceIndexName = indexName;
        this.copyIndexMapping = copyIndexMapping;
        this.copyMetaData = copyMetaData;
        this.deleteSourceIndexAfterwards = deleteSourceIndexAfterwards;
        this.defaultIndexCreationSettings = defaultIndexCreationSettings;
        this.defaultDynamicTemplates = defaultDynamicTemplates;

        // Checks run in order: existence, naming convention, exactly one alias, and agreement of
        // that alias with the name-derived one; the first failing check decides the error code.
        try {
            if (!oss.existsIndex(this.sourceIndexName)) {
                throw new ReindexActionException(
                  CoreErrorCode.REINDEX_ACTION_INDEX_NOT_FOUND,
                  "The index '${index}' to reindex does not exist.",
                  MapUtil.mapOf("index", this.sourceIndexName));
            }

            // Der Alias aus dem Indexnamen muss mit dem einzigen Alias des Indexes übereinstimmen
            computedAliasName = oss.aliasFromBpcIndexName(indexName);
            // A null result means no alias could be derived from the name, so the index is
            // rejected as not following the naming convention.
            if (computedAliasName == null) {
                throw new ReindexActionException(
                  CoreErrorCode.REINDEX_ACTION_GENERAL_ERROR,
                  "Only indices created by the BPC can be reindexed. The index '${index}' does not follow our index naming convention.",
                  MapUtil.mapOf("index", indexName));
            }

            Set<String> aliases = oss.getAliasesForIndexName(indexName);
            if (aliases.isEmpty()) {
                throw new ReindexActionException(
                  CoreErrorCode.REINDEX_ACTION_ALIAS_MISUSAGE,
                  "Only indices with an alias can be reindexed. The index '${index}' does not.",
                  MapUtil.mapOf("index", indexName));
            }
            // Zero and several aliases are reported separately, both with the alias-misusage code.
            if (aliases.size() != 1) {
                throw new ReindexActionException(
                  CoreErrorCode.REINDEX_ACTION_ALIAS_MISUSAGE,
                  "Wrong alias usage in index '${index}'. An index must have only one alias.",
                  MapUtil.mapOf("index", indexName));
            }

            // The set has exactly one element here. For example, an index whose name yields alias
            // "orders" but which carries alias "orders_old" fails the next check.
            this.aliasName = aliases.iterator().next();
            if (!this.aliasName.equals(computedAliasName)) {
                throw new ReindexActionException(
                  CoreErrorCode.REINDEX_ACTION_GENERAL_ERROR,
                  "The alias '${aliasFromIndex}' found in the index '${index}' does not match the alias '${aliasFromIndexName}' evaluated from the index name.",
                  MapUtil.mapOf(
                    "index", indexName,
                    "aliasFromIndex", this.aliasName,
                    "aliasFromIndexName", computedAliasName));
            }

            // Only the name is computed here; the index itself is created in perform.
            this.targetIndexName = oss.newIndexNameForAlias(this.aliasName);
        } catch (OpenSearchRelatedException ex) {
            // Service errors during validation are wrapped with the general error code, keeping
            // the message and the cause.
            throw new ReindexActionException(
              CoreErrorCode.REINDEX_ACTION_GENERAL_ERROR,
              "The Reindex action initialization of index '${sourceIndex}' failed due to an OpenSearch exception: ${error}",
              MapUtil.mapOf("sourceIndex", this.sourceIndexName, "error", ex.getMessage()),
              ex);
        }


        // These reads and the managed-config lookup run after the validation, so they only happen
        // for an accepted index.
        this.sourceIndexSettings = oss.getSettings(this.sourceIndexName);
        this.sourceIndexMappings = oss.getMapping(this.sourceIndexName);

        this.managedIndexConfig = oss.getManagedIndicesHandler().getManagedIndexConfigFromAllBpcBackendBundles(this.aliasName);
    }


    //~ Methoden ============================================================================================================= 

    public String getAliasName() {
        return this.aliasName;
    }

    public String getSourceIndexName() {
        return this.sourceIndexName;
    }

    public String getTargetIndexName() {
        return this.targetIndexName;
    }

    public boolean isDeleteSourceIndexAfterwards() {
        return this.deleteSourceIndexAfterwards;
    }
    
    /**
     * Stores the reference, so later changes to the passed list are seen by this action.
     */
    public void setRelatedReplicationJobs(List<ReplicationJob> relatedReplicationJobs) {
        this.relatedReplicationJobs = relatedReplicationJobs;
    }
    
    /**
     * Null and empty lists are treated alike.
     */
    private boolean existRelatedReplicationJobs() {
        return this.relatedReplicationJobs != null && !this.relatedReplicationJobs.isEmpty();
    }
    
    /**
     * Returns the creation settings every related job agrees on, or null when there are no jobs or
     * none has settings. Jobs must either all carry equal settings (Map.equals) or all lack them:
     * [A, A] gives A, [none, none] gives null, while [A, none] and [none, A] both throw.
     */
    private Map<String, Object> getIndexCreationSettingsFromRelatedReplicationJobs() throws ReindexActionException {
        LOG.info("getIndexCreationSettingsFromReplicationJobs");
        
        Map<String, Object> previousIndexCreationSettings = null;
        
        if (!this.existRelatedReplicationJobs()) {
            return previousIndexCreationSettings;
        }
        
        int replicationJobsWithoutIndexCreationSettings = 0;
        boolean indexCreationSettingsAreDifferent = false;

        // The loop stops at the first job that breaks the rule.
        for (ReplicationJob relatedReplicationJob : this.relatedReplicationJobs) {
            if (relatedReplicationJob.getTarget().hasIndexCreationSettings()) {
                Map currentIndexCreationSettings = relatedReplicationJob.getTarget().getIndexCreationSettings();
                
                // A positive counter means an earlier job had no settings, so any settings now
                // count as a mismatch.
                if (replicationJobsWithoutIndexCreationSettings <= 0 && 
                        (previousIndexCreationSettings == null || 
                            currentIndexCreationSettings.equals(previousIndexCreationSettings))) {
                    // The first match is remembered and later equal maps replace it; no copy is
                    // made here, getTargetIndexSettings copies the result.
                    previousIndexCreationSettings = currentIndexCreationSettings;
                    continue;
                }
            } else {
                replicationJobsWithoutIndexCreationSettings++;
                // A job without settings is accepted only while no job with settings has been
                // seen.
                if (previousIndexCreationSettings == null) {
                    continue;
                }
            }
            
            // Reached only through a mismatch from either branch.
            indexCreationSettingsAreDifferent = true;
            break;
        }
        
        if (indexCreationSettingsAreDifferent) {
            throw new ReindexActionException(
                CoreErrorCode.REINDEX_ACTION_INDEX_CREATION_FAILED,
                "The index is used by multiple replication jobs and they have different index creation settings."
            );
        }
        
        return previousIndexCreationSettings;
    }
    
    /**
     * Same agreement rule as for the creation settings, applied to the jobs' index mappings: all
     * equal or all absent, otherwise it throws; null means no job supplied mappings.
     */
    private Map<String, ?> getIndexMappingFromRelatedReplicationJobs() throws ReindexActionException {
        LOG.info("getIndexMappingFromRelatedReplicationJobs");
        
        Map<String, ?> previousIndexMappings = null;
        
        if (!this.existRelatedReplicationJobs()) {
            return previousIndexMappings;
        }
        
        int replicationJobsWithoutIndexMappings = 0;
        boolean indexMappingsAreDifferent = false;

        for (ReplicationJob relatedReplicationJob : this.relatedReplicationJobs) {
            if (relatedReplicationJob.getTarget().hasIndexMappings()) {
                Map currentIndexMappings = relatedReplicationJob.getTarget().getIndexMappings();
                
                if (replicationJobsWithoutIndexMappings <= 0 && 
                        (previousIndexMappings == null || 
                            currentIndexMappings.equals(previousIndexMappings))) {
                    previousIndexMappings = currentIndexMappings;
                    continue;
                }
            } else {
                replicationJobsWithoutIndexMappings++;
                if (previousIndexMappings == null) {
                    continue;
                }
            }
            
            indexMappingsAreDifferent = true;
            break;
        }
        
        if (indexMappingsAreDifferent) {
            throw new ReindexActionException(
                CoreErrorCode.REINDEX_ACTION_INDEX_CREATION_FAILED,
                "The index is used by multiple replication jobs and they have different index mappings."
            );
        }
        
        return previousIndexMappings;
    }
    
    /**
     * Same agreement rule for the jobs' dynamic templates, compared with List.equals, so order
     * matters: [a, b] and [b, a] conflict.
     */
    private List getDynamicTemplatesFromRelatedReplicationJobs() throws ReindexActionException {
        LOG.info("getDynamicTemplatesFromRelatedReplicationJobs");
        
        List previousDynamicTemplates = null;
        
        if (!this.existRelatedReplicationJobs()) {
            return previousDynamicTemplates;
        }
        
        int replicationJobsWithoutDynamicTemplates = 0;
        boolean dynamicTemplatesAreDifferent = false;

        for (ReplicationJob relatedReplicationJob : this.relatedReplicationJobs) {
            if (relatedReplicationJob.getTarget().hasDynamicTemplates()) {
                List currentDynamicTemplates = relatedReplicationJob.getTarget().getDynamicTemplates();
                
                if (replicationJobsWithoutDynamicTemplates <= 0 && 
                        (previousDynamicTemplates == null || 
                            currentDynamicTemplates.equals(previousDynamicTemplates))) {
                    previousDynamicTemplates = currentDynamicTemplates;
                    continue;
                }
            } else {
                replicationJobsWithoutDynamicTemplates++;
                if (previousDynamicTemplates == null) {
                    continue;
                }
            }
            
            dynamicTemplatesAreDifferent = true;
            break;
        }
        
        if (dynamicTemplatesAreDifferent) {
            throw new ReindexActionException(
                CoreErrorCode.REINDEX_ACTION_INDEX_CREATION_FAILED,
                "The index is used by multiple replication jobs and they have different dynamic templates."
            );
        }
        
        return previousDynamicTemplates;
    }
    
    public void setRelatedLogServices(List<LogServiceModuleInstance> relatedLogServices) {
        this.relatedLogServices = relatedLogServices;
    }

    private boolean existRelatedLogServices() {
        return this.relatedLogServices != null && !this.relatedLogServices.isEmpty();
    }

    /**
     * Collects the mapping properties built from the fields config of each OpenSearch-enabled log
     * service whose parent or child index equals the given alias, and requires all of them to be
     * equal. One service can contribute twice, through parent and child; services with logging off
     * or with missing config are skipped.
     */
    private Map<String, ?> getIndexMappingFromRelatedLogServices(String forIndexAlias) throws ReindexActionException {
        LOG.info("getIndexMappingFromRelatedLogServices forIndexAlias=" + forIndexAlias);

        Map<String, ?> previousMappingProperties = null;

        // With no services the loop is skipped and the empty mapping below is returned.
        if (this.relatedLogServices != null && !this.relatedLogServices.isEmpty()) {
            boolean mappingPropertiesAreDifferent = false;

            for (LogServiceModuleInstance logServiceModuleInstance : this.relatedLogServices) {
                if (!logServiceModuleInstance.isOpenSearchLoggingEnabled()) {
                    // no OpenSearch logging enabled
                    continue;
                }

                // The config getters may throw LogServiceSettingsException; it becomes a creation
                // failure of the whole reindex, without the cause attached.
                try {
                    LogServiceModuleInstance.OpenSearchConfig openSearchConfig = logServiceModuleInstance.getOpenSearchConfig();
                    LogServiceModuleInstance.FieldsConfig fieldsConfig = logServiceModuleInstance.getFieldsConfig();

                    if (openSearchConfig == null || fieldsConfig == null) {
                        // no OpenSearch config or fields
                        continue;
                    }

                    // A parent match only records or compares properties and then falls through,
                    // so the same service's child config is checked too.
                    if (openSearchConfig.parent != null) {
                        if (!StringUtil.isNullOrEmpty(openSearchConfig.parent.index) &&
                                forIndexAlias.equals(openSearchConfig.parent.index)) {

                            Map<String, Object> currentMappingProperties = OpenSearchLogService.fieldsAsOpenSearchMappingProperties(
                                    fieldsConfig.parent
                            );

                            // A differing parent mapping ends the loop at once; the flag turns
                            // into an exception after the loop.
                            if (previousMappingProperties != null && !currentMappingProperties.equals(previousMappingProperties)) {
                                mappingPropertiesAreDifferent = true;
                                break;
                            }

                            // the previous mapping is identical to the current one so keep it
                            previousMappingProperties = currentMappingProperties;
                        }
                    }

                    if (openSearchConfig.child != null) {
                        if (!StringUtil.isNullOrEmpty(openSearchConfig.child.index) &&
                                forIndexAlias.equals(openSearchConfig.child.index)) {

                            Map<String, Object> currentMappingProperties = OpenSearchLogService.fieldsAsOpenSearchMappingProperties(
                                    fieldsConfig.child
                            );

                            // The child check is written the other way round with the same effect:
                            // first or equal properties are kept, otherwise the loop stops.
                            if (previousMappingProperties == null || currentMappingProperties.equals(previousMappingProperties)) {
                                // everything fine yet and the previous mapping is identical to the current one so keep it
                                previousMappingProperties = currentMappingProperties;
                                continue;
                            }

                            mappingPropertiesAreDifferent = true;
                            break;
                        }
                    }
                } catch (LogServiceSettingsException ex) {
                    throw new ReindexActionException(
                            CoreErrorCode.REINDEX_ACTION_INDEX_CREATION_FAILED,
                            "The index is used by a log service with invalid OpenSearch settings."
                    );
                }
            }

            if (mappingPropertiesAreDifferent) {
                throw new ReindexActionException(
                        CoreErrorCode.REINDEX_ACTION_INDEX_CREATION_FAILED,
                        "The index is used by multiple log services and they have different fields settings."
                );
            }
        }

        // The result has the single key "properties" with the collected mapping, or is empty when
        // no service matched.
        Map<String, Object> mapping = new HashMap<>();
        if (previousMappingProperties != null) {
            mapping.put("properties", previousMappingProperties);
        }

        return mapping;
    }

    public Map<String, Object> getSourceIndexSettings() {
        return this.sourceIndexSettings;
    }

    public Map<String, Object> getSourceIndexMappings() {
        return this.sourceIndexMappings;
    }

    /**
     * Settings precedence: the managed config's "settings", then the settings all replication jobs
     * agree on, then the constructor default; log services play no part. The chosen map is copied
     * at the top level, so callers can change the result without touching the stored one.
     */
    public Map<String, Object> getTargetIndexSettings() throws ReindexActionException {
        Map<String, Object> targetIndexSettings = null;

        if (targetIndexSettings == null && this.managedIndexConfig != null) {
            if (this.managedIndexConfig.containsKey("settings")) {
                // A present, non-null entry wins even when it is an empty map; only a missing or
                // null entry falls through.
                targetIndexSettings = (Map) this.managedIndexConfig.get("settings");
            }
        }

        if (targetIndexSettings == null && this.existRelatedReplicationJobs()) {
            targetIndexSettings = this.getIndexCreationSettingsFromRelatedReplicationJobs();
        }

        if (targetIndexSettings == null) {
            targetIndexSettings = this.defaultIndexCreationSettings;
        }

        return new HashMap<>(targetIndexSettings);
    }

    /**
     * Builds the target mappings in steps: an optional copy of the source mappings, then either
     * the managed config's mappings merged on top, or job mappings, log-service properties and
     * dynamic templates added in that order. Returns null when nothing contributes.
     */
    public Map<String, Object> getTargetIndexMappings() throws ReindexActionException {
        Map<String, Object> targetIndexMappings = null;

        // Without copyIndexMapping, or without source mappings, the build starts from null.
        if (this.copyIndexMapping && this.sourceIndexMappings != null) {
            if (this.existRelatedReplicationJobs()) {
                // Beim ReplicationJob: Felder vom Typ "text" aus "properties" rausfiltern...

                targetIndexMappings = new HashMap<>(this.sourceIndexMappings);
                // Only text fields are dropped; a field with no "type", such as an object with
                // nested properties, has a null type and is kept. Example: {title: text, id:
                // keyword} leaves {id: keyword}.
                if (targetIndexMappings.containsKey("properties")) {
                    Map<String, Object> currentProperties = (Map<String, Object>)(Map) targetIndexMappings.get("properties");
                    Map<String, Object> cleanedUpProperties = new HashMap<>();

                    for (String fieldName : currentProperties.keySet()) {
                        Map fieldValue = (Map) currentProperties.get(fieldName);
                        String type = (String) fieldValue.get("type");
                        if (!"text".equalsIgnoreCase(type)) {
                            cleanedUpProperties.put(fieldName, fieldValue);
                        }
                    }

                    // An empty result removes the key instead of leaving an empty "properties"
                    // object.
                    if (cleanedUpProperties.isEmpty()) {
                        targetIndexMappings.remove("properties");
                    } else {
                        // The filtered map replaces the entry in the copy, so the source
                        // snapshot's own properties map stays unchanged.
                        targetIndexMappings.put("properties", cleanedUpProperties);
                    }
                }
            } else if (this.existRelatedLogServices()) {
                // Beim LogService: KEIN "properties" rausfiltern...

                targetIndexMappings = new HashMap<>(this.sourceIndexMappings);
            } else {
                // Beim "No IndexBackend": KEIN "properties" rausfiltern...

                targetIndexMappings = new HashMap<>(this.sourceIndexMappings);
            }
        }

        // A managed "mappings" entry takes the place of the whole else branch, so no job or
        // log-service mappings or dynamic templates are applied and any "dynamic_templates" copied
        // from the source stays as it is.
        if (this.managedIndexConfig != null && this.managedIndexConfig.containsKey("mappings")) {
            targetIndexMappings = this.mergeIndexMappings(targetIndexMappings, (Map) this.managedIndexConfig.get("mappings"));
        } else {
            if (this.existRelatedReplicationJobs()) {
                // Conflicting job mappings throw here; a null or empty agreement adds nothing.
                Map replicationJobsMappings = this.getIndexMappingFromRelatedReplicationJobs();
                if (replicationJobsMappings != null && !replicationJobsMappings.isEmpty()) {
                    targetIndexMappings = this.mergeIndexMappings(targetIndexMappings, replicationJobsMappings);
                }
            }

            if (this.existRelatedLogServices()) {
                // The lookup uses this index's alias; the result is empty or a single "properties"
                // entry that the merge lays over fields already present.
                Map logServicesMappings = this.getIndexMappingFromRelatedLogServices(this.aliasName);
                if (logServicesMappings != null && !logServicesMappings.isEmpty()) {
                    targetIndexMappings = this.mergeIndexMappings(targetIndexMappings, logServicesMappings);
                }
            }

            List dynamicTemplates = null;

            // Templates agreed by the jobs win over the constructor default; a null agreement
            // falls back to the default.
            if (dynamicTemplates == null && this.existRelatedReplicationJobs()) {
                dynamicTemplates = this.getDynamicTemplatesFromRelatedReplicationJobs();
            }

            if (dynamicTemplates == null) {
                dynamicTemplates = this.defaultDynamicTemplates;
            }

            // A non-empty list replaces any "dynamic_templates" copied from the source, and an
            // empty or missing list removes that entry, so in this branch the source's templates
            // never survive.
            if (dynamicTemplates != null && !dynamicTemplates.isEmpty()) {
                if (targetIndexMappings == null) {
                    targetIndexMappings = new HashMap<>();
                }

                targetIndexMappings.put("dynamic_templates", dynamicTemplates);
            } else if (targetIndexMappings != null) {
                targetIndexMappings.remove("dynamic_templates");
            }
        }

        return targetIndexMappings;
    }
    
    /**
     * Creates a throw-away index under a fresh name for the alias with the settings and mappings
     * perform would use, returns the settings the service reports for it, and deletes it again.
     * Any failure, including one while computing settings or mappings, is wrapped as a creation
     * failure naming the temporary index.
     */
    public Map<String, Object> getIndexSettingsOfTemporarilyCreateTargetIndex() throws ReindexActionException {
        LOG.info("getIndexSettingsOfTemporarilyCreateTargetIndex");
        
        String tmpTargetIndexName = this.oss.newIndexNameForAlias(this.aliasName);
        
        try {
            Map<String, Object> tmpTargetIndexSettings = this.getTargetIndexSettings();
            Map<String, Object> tmpTargetIndexMappings = this.getTargetIndexMappings();

            this.oss.createIndex(null, tmpTargetIndexName, tmpTargetIndexSettings, tmpTargetIndexMappings);
            
            // The return value is read before the finally block deletes the index.
            return this.oss.getSettings(tmpTargetIndexName);
        } catch (Exception ex) {
            throw new ReindexActionException(
                CoreErrorCode.REINDEX_ACTION_INDEX_CREATION_FAILED,
                "The target index '${index}' could not be created temporarily.",
                MapUtil.mapOf("index", tmpTargetIndexName),
                ex);
        } finally {
            // Deletion runs on success and failure alike; its own errors are swallowed so they
            // cannot replace the result or the original exception.
            try {
                this.oss.deleteIndex(tmpTargetIndexName);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Runs the reindex; call the setters first where they apply. Service errors not handled by an
     * inner catch are wrapped with the general error code, and the elapsed time is logged either
     * way.
     */
    public void perform() throws ReindexActionException {
        LOG.info("perform");

        long startTime = System.currentTimeMillis();

        try {
            LOG.info("Reindex started:");
            LOG.info("Alias ......................: " + this.aliasName);
            LOG.info("Source index ...............: " + this.sourceIndexName);
            LOG.info("Target index ...............: " + this.targetIndexName);
            LOG.info("copyIndexMapping ...........: " + this.copyIndexMapping);
            LOG.info("copyMetaData ...............: " + this.copyMetaData);
            LOG.info("deleteSourceIndexAfterwards : " + this.deleteSourceIndexAfterwards);

            // Refusing an existing target keeps this run from writing into an index left by an
            // earlier one; the failing steps below delete the target so a retry can pass this
            // check.
            if (this.oss.existsIndex(this.targetIndexName)) {
                throw new ReindexActionException(
                  CoreErrorCode.REINDEX_ACTION_INDEX_EXISTS_ALREADY,
                  "The target index '${index}' exists already.",
                  MapUtil.mapOf("index", this.targetIndexName));
            }


            // Computed once here, the same way as in the temporary-index probe; conflicts among
            // jobs or log services throw before anything is created.
            Map<String, Object> targetIndexSettings = this.getTargetIndexSettings();
            Map<String, Object> targetIndexMappings = this.getTargetIndexMappings();

            LOG.info("to compare...\n"
              + "\n--- Index Settings ---"
              + "\nOLD (" + this.sourceIndexName + "): " + this.sourceIndexSettings
              + "\n"
              + "\nNEW (" + this.targetIndexName + "): " + targetIndexSettings
              + "\n"
              + "\n--- Index Mappings---"
              + "\nOLD (" + this.sourceIndexName + "): " + this.sourceIndexMappings
              + "\n"
              + "\nNEW (" + this.targetIndexName + "): " + targetIndexMappings
              + "\n");

            try {
                this.oss.createIndex(null, this.targetIndexName, targetIndexSettings, targetIndexMappings);
            } catch (Exception ex) {
                throw new ReindexActionException(
                  CoreErrorCode.REINDEX_ACTION_INDEX_CREATION_FAILED,
                  "The target index '${index}' could not be created.",
                  MapUtil.mapOf("index", this.targetIndexName), ex);
            }

            // Optimierung beim Reindex
            Map<String, Object> settingsOfJustCreatedIndex = this.oss.getSettings(this.targetIndexName);
            // The backups are read from the created index, so they hold what it actually carries;
            // -1 and null are passed as fallbacks and later mean the setting was not found.
            int backupOfNumberOfReplicas = MapUtil.getValueAsInt(settingsOfJustCreatedIndex, "number_of_replicas", -1);
            Object backupOfRefreshInterval = MapUtil.getValueAsObject(settingsOfJustCreatedIndex, "refresh_interval", null);
            try {
                Settings.Builder optimizedIndexSettings = Settings.builder();
                // No replicas and a refresh interval of -1, which turns periodic refresh off, cut
                // the work OpenSearch does during the bulk copy; the backups are restored after
                // the copy.
                optimizedIndexSettings.put("index.number_of_replicas", 0);
                optimizedIndexSettings.put("index.refresh_interval", -1);
                this.oss.updateIndexSettings(this.targetIndexName, optimizedIndexSettings);
            } catch (Exception ex) {
                // The target is deleted before rethrowing so no half-prepared index remains.
                this.oss.deleteIndex(this.targetIndexName);
                throw new ReindexActionException(
                  CoreErrorCode.REINDEX_ACTION_UPDATE_INDEX_SETTINGS_FAILED,
                  "Updating the settings of the target index '${targetIndex}' failed.",
                  MapUtil.mapOf("targetIndex", this.targetIndexName), ex);
            }

            if (this.copyMetaData) {
                // Metadata is copied before the documents; a null result skips the step.
                Map<String, Object> sourceIndexMetaData = this.oss.getMetaDataValues(this.sourceIndexName);
                if (sourceIndexMetaData != null) {
                    try {
                        this.oss.setMetaDataValues(this.targetIndexName, sourceIndexMetaData);
                    } catch (Exception ex) {
                        this.oss.deleteIndex(this.targetIndexName);
                        throw new ReindexActionException(
                          CoreErrorCode.REINDEX_ACTION_INDEX_CREATION_FAILED,
                          "Could not set the meta data values of the source index '${sourceIndex}' to the target index '${targetIndex}'.",
                          MapUtil.mapOf("sourceIndex", this.sourceIndexName, "targetIndex", this.targetIndexName),
                          ex);
                    }
                }
            }

            // "Source" vor dem Reindexieren flushen
            this.oss.flushIndices(this.sourceIndexName);

            try {
                // The alias still points at the source during the copy; it moves only after the
                // settings are restored.
                this.oss.reindex(this.sourceIndexName, this.targetIndexName, null);
            } catch (OpenSearchRelatedException ex) {
                this.oss.deleteIndex(this.targetIndexName);
                throw new ReindexActionException(
                  CoreErrorCode.REINDEX_ACTION_REINDEX_FAILED,
                  "Reindexing the source index '${sourceIndex}' to the target index '${targetIndex}' failed.",
                  MapUtil.mapOf("sourceIndex", this.sourceIndexName, "targetIndex", this.targetIndexName),
                  ex);
            }

            try {
                Settings.Builder indexSettingsToRestore = Settings.builder();
                // A missing backup is sent as a null value, which resets the setting instead of
                // keeping the bulk-copy value; otherwise the backup is written back, for example 1
                // replica and "1s".
                if (backupOfNumberOfReplicas == -1) {
                    indexSettingsToRestore.put("index.number_of_replicas", (String) null);
                } else {
                    indexSettingsToRestore.put("index.number_of_replicas", backupOfNumberOfReplicas);
                }
                if (backupOfRefreshInterval == null) {
                    indexSettingsToRestore.put("index.refresh_interval", (String) null);
                } else {
                    indexSettingsToRestore.put("index.refresh_interval", String.valueOf(backupOfRefreshInterval));
                }
                this.oss.updateIndexSettings(this.targetIndexName, indexSettingsToRestore);
            } catch (Exception ex) {
                this.oss.deleteIndex(this.targetIndexName);
                throw new ReindexActionException(
                  CoreErrorCode.REINDEX_ACTION_UPDATE_INDEX_SETTINGS_FAILED,
                  "Updating the settings of the target index '${targetIndex}' failed.",
                  MapUtil.mapOf("targetIndex", this.targetIndexName), ex);
            }

            try {
                // The alias is switched only once the target holds the copied documents and its
                // restored settings.
                this.oss.moveAlias(this.sourceIndexName, this.targetIndexName);
            } catch (Exception ex) {
                this.oss.deleteIndex(this.targetIndexName);
                throw new ReindexActionException(
                  CoreErrorCode.REINDEX_ACTION_ALIAS_SWITCHING_FAILED,
                  "Moving the alias '${alias}' from the source index '${sourceIndex}' to the target index '${targetIndex}' failed.",
                  MapUtil.mapOf(
                    "alias", this.aliasName,
                    "sourceIndex", this.sourceIndexName,
                    "targetIndex", this.targetIndexName),
                  ex);
            }


            // The attachments pipeline is prepared only when jobs or log services are related to
            // the index.
            if (this.existRelatedReplicationJobs() || this.existRelatedLogServices()) {
                this.oss.prepareAttachmentsPipeline(this.aliasName);
            }
            
            // From here on no step deletes the target; a service error still ends in the outer
            // catch.
            if (this.deleteSourceIndexAfterwards) {
                this.oss.deleteIndex(this.sourceIndexName);
            } else {
                // The source is kept but closed, and other indices of the alias are pruned
                // instead.
                this.oss.closeIndex(this.sourceIndexName);

                // ältere Indizes des Alias (außer dem neuen) aufräumen
                List<String> allIndices = this.oss.getAllBpcIndexNamesWithAlias(this.aliasName);
                // The new target is taken out of the list before it is handed on, so the pruning
                // helper only sees the other indices, the just closed source among them; the 1 is
                // passed to it unchanged.
                allIndices.remove(this.targetIndexName);

                List<String> indicesToDelete = ShadowCopyTask.getOpenSearchIndiceNamesToDelete(
                        allIndices, 1);

                for (String indexToDelete : indicesToDelete) {
                    this.oss.deleteIndex(indexToDelete);
                }
            }
        } catch (OpenSearchRelatedException ex) {
            throw new ReindexActionException(
              CoreErrorCode.REINDEX_ACTION_GENERAL_ERROR,
              "Reindex of index '${sourceIndex}' failed due to an OpenSearch exception: ${error}",
              MapUtil.mapOf("sourceIndex", this.sourceIndexName, "error", ex.getMessage()),
              ex);
        } finally {
            // Integer division truncates: 2999 ms is logged as 2 seconds.
            LOG.info("Reindex finished in " + (System.currentTimeMillis() - startTime) / 1000L + " seconds");
        }
    }

    /**
     * Shallow merge: the result starts as a copy of the old mappings and takes over only the new
     * "properties", field by field, each new field definition replacing the old one whole. Other
     * top-level keys of the new mappings are ignored unless the old mappings are null, in which
     * case the new ones are copied whole. Example: old {a: keyword, b: long} and new {b: text, c:
     * date} give {a: keyword, b: text, c: date}.
     */
    private Map<String, Object> mergeIndexMappings(Map oldMappings, Map newPartialMappings) {
        if (oldMappings == null) {
            return newPartialMappings == null ? null : new HashMap<>(newPartialMappings);
        }
        if (newPartialMappings == null) {
            return oldMappings == null ? null : new HashMap<>(oldMappings);
        }

        Map<String, Object> result = new HashMap<>(oldMappings);

        if (newPartialMappings.containsKey("properties")) {
            Map<String, Object> newProperties = (Map<String, Object>) newPartialMappings.get("properties");

            if (!result.containsKey("properties")) {
                // The new properties are copied so the result never shares that map with the
                // caller's input.
                result.put("properties", new HashMap<>(newProperties));
            } else {
                // a copy: the old properties may be the source's or a replication target's own map
                Map<String, Object> oldProperties = new HashMap<>((Map<String, Object>) result.get("properties"));
                oldProperties.putAll(newProperties);
                result.put("properties", oldProperties);
            }
        }

        return result;
    }
}
