package de.solnotor.bpc.core.lookupjoins;

import de.solnotor.bpc.api.AbstractBackendModuleLoadedEventHandler;
import de.solnotor.bpc.api.AbstractEventHandler;
import de.solnotor.bpc.api.AbstractMaintenanceModeAcknowledgeEventHandler;
import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.exception.JsonGenerationException;
import de.solnotor.bpc.api.exception.LogServiceSettingsException;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.opensearch.XContentBuilderUtil;
import de.solnotor.bpc.core.replicator.ReplicationJob;
import de.solnotor.bpc.core.replicator.ReplicationJobNotFoundException;
import de.solnotor.bpc.core.replicator.ReplicationManager;
import de.solnotor.bpc.logservice.LogServiceModule;
import de.solnotor.bpc.logservice.LogServiceModuleInstance;
import de.solnotor.bpc.opensearch.plugin.dto.FilterDTO;
import de.solnotor.bpc.opensearch.plugin.dto.FiltersDTO;
import de.solnotor.bpc.opensearch.plugin.dto.IndexOperationDTO;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.opensearch.OpenSearchException;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.search.SearchScrollRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.client.indices.PutMappingRequest;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.core.xcontent.XContentBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;

/**
 * Keeps lookup join values in target indices in step with their lookup indices, for replication
 * jobs and Log Service instances using OpenSearch logging. It registers lookup index filters with
 * the OpenSearch BPC plugin only on a master server outside maintenance mode.
 */
public class LookupJoinsManagerImpl implements LookupJoinsManager, BpcService {
	
	private static final Logger LOG = Logger.getLogger(LookupJoinsManager.class.getName());

	private final BundleContext bundleContext;
	private final BpcServicesTracker<ReplicationManager> replicationManagerTracker;
	private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
	private final BpcServicesTracker<ModuleManager> moduleManagerTracker;
	private final BpcServicesTracker<OpenSearchBpcPluginManager> openSearchBpcPluginManagerTracker;
	private final EventRegistration eventRegistration;
	private final ExecutorService executorService;
	private final Map<String, Future<Boolean>> lookupJoinsUpdates;
	
	public LookupJoinsManagerImpl(BundleContext bundleContext) {
		this.bundleContext = bundleContext;
		
		// A single worker thread means background updates run one at a time, and a queued updater
		// waits until the previous one finishes.
		this.executorService = Executors.newFixedThreadPool(1, new ThreadFactoryWithNamePrefix("bpc-core-lookupjoins-updater"));
		// Holds at most one future per target index: a newer submission for the same index
		// replaces the older entry.
		this.lookupJoinsUpdates = new HashMap<String, Future<Boolean>>();

		this.replicationManagerTracker = new BpcServicesTracker<ReplicationManager>(bundleContext, ReplicationManager.class);
		this.openSearchServiceTracker = new BpcServicesTracker<OpenSearchService>(bundleContext, OpenSearchService.class);
		this.moduleManagerTracker = new BpcServicesTracker<ModuleManager>(bundleContext, ModuleManager.class);
		this.openSearchBpcPluginManagerTracker = new BpcServicesTracker<OpenSearchBpcPluginManager>(bundleContext, OpenSearchBpcPluginManager.class);
		
		this.eventRegistration = new EventRegistration(bundleContext);
		// Watch for needed backend modules
		eventRegistration.forBackendModuleLoadedEvents("replication", new ReplicationModuleLoadedEventHandler());
		eventRegistration.forBackendModuleLoadedEvents("logservice", new LogServiceModuleLoadedEventHandler());
		// Handle changes of the maintenance mode (e.g. disable OpenSearch registrations on maintenance mode enabled)
		eventRegistration.forMaintenanceModeAcknowledgeEvents(new MaintenanceModeChangedEventHandler(bundleContext));
		// Handle changes of the set as master or slave mode (e.g. disable OpenSearch registrations when slave mode is active)
		eventRegistration.forServerModeChangedEvents(new MasterOrSlaveModeChangedEventHandler());
	}
	
	@Override
	public BundleContext getBundleContext() {
		return this.bundleContext;
	}

	@Override
	public void shutdownService() {
		LOG.info("shutdownService");
		if(executorService != null) {
			try {
				executorService.shutdownNow();
				// shutdownNow interrupts a running updater and drops queued ones. The wait is
				// capped at 30 seconds, so shutdown continues even if an update does not stop in
				// time.
				executorService.awaitTermination(30, TimeUnit.SECONDS);
			} catch(Throwable t) {
				// Any failure is only logged, so the trackers and event handlers below are still
				// released.
				LOG.log(Level.SEVERE, "Failed to shutdown the lookup joins executor thread pool.");
			}
		}
		// The executor is stopped first, so no queued updater starts after its services are gone.
		BpcServicesTracker.stopAll(this);
		eventRegistration.unregisterAllEventHandler();
	}

	@Override
	public void clearLookupJoinCaches() throws ServiceNotFoundException {
		LOG.info("clearLookupJoinCaches");

		// Clear replication job cached lookup join values
		for(ReplicationJob replicationJob : replicationManagerTracker.getService().getJobs()) {
			replicationJob.getLookupJoins().clearCaches();
		}
		
		// Clear the Log Service cached lookup join values
		try {
			LogServiceModule logServiceModule = moduleManagerTracker.getService().getModuleByClass(LogServiceModule.class);
			for(ModuleInstance moduleInstance : logServiceModule.getModuleInstances().values()) {
				LogServiceModuleInstance logServiceModuleInstance = (LogServiceModuleInstance)moduleInstance;
				
				// Clear the cached lookup join values of the Log Service module instance
				logServiceModuleInstance.getLookupJoins().clearCaches();
			}
		} catch(ModuleNotFoundException ex) {
			LOG.warning("Failed to clear the lookup join caches of the '"+LogServiceModule.class.getSimpleName()+"'. The module is not loaded at the moment.");
		}		
	}

	@Override
	public void refreshAllLookupJoins() throws InterruptedException, LookupJoinsException, ServiceNotFoundException, OpenSearchRelatedException {
		LOG.info("refreshAllLookupJoins");
		
		List<LookupJoinUpdaterData> updaterDatas = new ArrayList<LookupJoinUpdaterData>();
		
		// Get all replication job related lookup joins
		for(ReplicationJob replicationJob : replicationManagerTracker.getService().getJobs()) {
			LookupJoinUpdaterData updaterData = new LookupJoinUpdaterData(replicationJob.getTarget().getIndex(), replicationJob.getLookupJoins(), replicationJob.getLookupJoins().getKeyFields());
			updaterDatas.add(updaterData);
		}
		
		// Get Log Service module related lookup joins
		try {
			LogServiceModule logServiceModule = moduleManagerTracker.getService().getModuleByClass(LogServiceModule.class);
			for(ModuleInstance moduleInstance : logServiceModule.getModuleInstances().values()) {
				LogServiceModuleInstance logServiceModuleInstance = (LogServiceModuleInstance)moduleInstance;
				
				// Skip the module instances which are not using OpenSearch logging
				if(!logServiceModuleInstance.isOpenSearchLoggingEnabled()) {
					continue;
				}
				
				LookupJoins lookupJoins = logServiceModuleInstance.getLookupJoins();
				
				// Skip the module instances without any loaded lookup joins
				if(!lookupJoins.hasEntries()) {
					continue;
				}
				
				try {
					LogServiceModuleInstance.OpenSearchConfig openSearchConfig = logServiceModuleInstance.getOpenSearchConfig();
					
					boolean childProcessingEnabled = openSearchConfig.child != null;
					
					// Add the parent OpenSearch index to the log service updater data list for manual lookup join update, but only if a parent is configured
					if(openSearchConfig.parent != null) {
						LookupJoinUpdaterData parentUpdaterData = new LookupJoinUpdaterData(openSearchConfig.parent.index, lookupJoins, lookupJoins.getKeyFields());
						updaterDatas.add(parentUpdaterData);
					}

					// Add the child OpenSearch index to the log service updater data list for manual lookup join update
					if(childProcessingEnabled) {
						LookupJoinUpdaterData childUpdaterData = new LookupJoinUpdaterData(openSearchConfig.child.index, lookupJoins, lookupJoins.getKeyFields());
						updaterDatas.add(childUpdaterData);
					}
				} catch(LogServiceSettingsException ex) {
					// One instance with invalid settings aborts the whole refresh. Because updates
					// only start after collection, no index has been touched at this point.
					throw new LookupJoinsException(CoreErrorCode.LOOKUP_JOIN_SETTING_INVALID, "Lookup joins refresh failed. The OpenSearch settings of the Log Service with the ID '${instanceId}' are invalid.", MapUtil.mapOf("instanceId", logServiceModuleInstance.getModuleId()), ex);
				}									
			}
		} catch(ModuleNotFoundException ex) {
			LOG.warning("Skipping the lookup joins refresh of the '"+LogServiceModule.class.getSimpleName()+"'. The module is not loaded at the moment.");
		}
		
		// Finally trigger the manual update of all loaded lookup joins
		for(LookupJoinUpdaterData updaterData : updaterDatas) {
			// Manually trigger the update of all loaded lookup joins
			refreshLookupJoins(updaterData);
		}
	}

	@Override
	public void refreshLookupJoinsOfReplicationJob(String replicationJobId) throws InterruptedException, ReplicationJobNotFoundException, ServiceNotFoundException, OpenSearchRelatedException {
		LOG.info("refreshLookupJoinsOfReplicationJob replicationJobId:"+replicationJobId);
		
		ReplicationJob replicationJob = replicationManagerTracker.getService().getReplicationJobById(replicationJobId);
		LookupJoinUpdaterData updaterData = new LookupJoinUpdaterData(replicationJob.getTarget().getIndex(), replicationJob.getLookupJoins(), replicationJob.getLookupJoins().getKeyFields());
		
		refreshLookupJoins(updaterData);
	}

	@Override
	public void refreshLookupJoinsOfLogService(String logServiceId) throws InterruptedException, ModuleNotFoundException, ModuleInstanceNotFoundException, LookupJoinsException, ServiceNotFoundException, OpenSearchRelatedException {
		LOG.info("refreshLookupJoinsOfLogService logServiceId:"+logServiceId);
		
		// Try to get the given Log Service module instance ID
		LogServiceModuleInstance logServiceModuleInstance = (LogServiceModuleInstance)moduleManagerTracker.getService().getModuleByClass(LogServiceModule.class).getModuleInstanceById(logServiceId);
		
		// Throw exception if the OpenSearch logging is not enabled
		if(!logServiceModuleInstance.isOpenSearchLoggingEnabled()) {
			throw new LookupJoinsException(CoreErrorCode.LOOKUP_JOIN_OPENSEARCH_LOGGING_DISABLED, "Lookup joins refresh failed. The Log Service with the ID '${logServiceId}' does not use OpenSearch logging.", MapUtil.mapOf("logServiceId", logServiceId));
		}
		
		LookupJoins lookupJoins = logServiceModuleInstance.getLookupJoins();
		
		// Throw exception if the Log Service instance has no lookup join entries
		if(!lookupJoins.hasEntries()) {
			throw new LookupJoinsException(CoreErrorCode.LOOKUP_JOIN_SETTING_INVALID, "Lookup joins refresh failed. The Log Service with the ID '${logServiceId}' has no lookup joins.", MapUtil.mapOf("logServiceId", logServiceId));			
		}
		
		try {
			LogServiceModuleInstance.OpenSearchConfig openSearchConfig = logServiceModuleInstance.getOpenSearchConfig();
			
			// Manually trigger the update of all loaded lookup joins of the parent OpenSearch index, but only if a parent is configured
			if(openSearchConfig.parent != null) {
				LookupJoinUpdaterData parentUpdaterData = new LookupJoinUpdaterData(openSearchConfig.parent.index, lookupJoins, lookupJoins.getKeyFields());
				refreshLookupJoins(parentUpdaterData);
			}
			
			// Manually trigger the update of all loaded lookup joins of the child OpenSearch index, but only if a child is configured
			if(openSearchConfig.child != null) {
				LookupJoinUpdaterData childUpdaterData = new LookupJoinUpdaterData(openSearchConfig.child.index, lookupJoins, lookupJoins.getKeyFields());
				refreshLookupJoins(childUpdaterData);
			}
		} catch(LogServiceSettingsException ex) {
			throw new LookupJoinsException(CoreErrorCode.LOOKUP_JOIN_SETTING_INVALID, "Lookup joins refresh failed. The OpenSearch settings of the Log Service with the ID '${instanceId}' are invalid.", MapUtil.mapOf("instanceId", logServiceId), ex);
		}
	}
	
	/**
	 * Failures are logged and not rethrown, so the refresh that calls this goes on with the
	 * existing mapping.
	 */
	private void addDynamicTemplatesMapping(OpenSearchService oss, String index) {
		LOG.info("addDynamicTemplatesMapping oss=..., index="+index);
		
		Map<String, Object> currentMapping = oss.getMapping(index);
		
		// Only add dynamic templates mapping when its not available yet
		if(!oss.hasDynamicTemplatesMapping(currentMapping)) {
			try {
				// Get the default dynamic templates
				List defaultDynamicTemplates = oss.getDefaultDynamicTemplates();
				
				// Create the updated XContentBuilder with new mapping
				XContentBuilder mappingBuilder = XContentFactory.jsonBuilder().prettyPrint();
				// The existing mapping is copied into the new body together with the templates, so
				// the put mapping request carries both.
				mappingBuilder.startObject();
				XContentBuilderUtil.addExistingMapping(mappingBuilder, currentMapping);
				XContentBuilderUtil.addDynamicTemplatesMapping(mappingBuilder, defaultDynamicTemplates);
				mappingBuilder.endObject();

				// Do the index mapping update
				doIndexMappingUpdate(oss, index, mappingBuilder);
			} catch(IOException | OpenSearchRelatedException ex) {
				LOG.log(Level.SEVERE, "Could not create the dynamic template mapping of the index '"+index+"'", ex);
			}
		}
	}
	
	/**
	 * IOException and OpenSearchException are both wrapped, so callers handle only
	 * OpenSearchRelatedException.
	 */
	private void doIndexMappingUpdate(OpenSearchService oss, String index, XContentBuilder mappingBuilder) throws OpenSearchRelatedException {
		try {
			// Initialize the put mapping request for the index
			PutMappingRequest putMappingRequest = new PutMappingRequest(index).source(mappingBuilder);
			// Execute the put mapping request to add the dynamic templates mapping
			oss.getClient().indices().putMapping(putMappingRequest, RequestOptions.DEFAULT);
		} catch(IOException ex) {
			throw new OpenSearchRelatedException(ex);
		}  catch(OpenSearchException ex) {
			throw new OpenSearchRelatedException(ex);
		}
	}
	
	@Override
	public void refreshLookupJoins(LookupJoinUpdaterData updaterData) throws InterruptedException, ServiceNotFoundException, OpenSearchRelatedException {
		LOG.info("refreshLookupJoins updaterData:"+updaterData);
		
		if(updaterData == null) {
			LOG.info("Nothing to do");
			return;
		}
		
		String osIndex = updaterData.getIndex();
		LookupJoins lookupJoins = updaterData.getLookupJoins();
		Set<String> keyFields = updaterData.getKeyFields();
		
		// Nothing to do without any key field related changes
		if(keyFields == null || keyFields.isEmpty()) {
			LOG.info("Nothing to do");
			return;
		}
		
		// Remove the lookup joins caches of the related key fields
		lookupJoins.clearCaches(keyFields);
		
		OpenSearchService oss = null;
		SearchResponse searchResponse = null;
		try {
			// Get the OpenSearch service and client
			oss = openSearchServiceTracker.getService();
			RestHighLevelClient osClient = oss.getClient();
			
			// Add the default BPC dynamic templates mapping to the OpenSearch index (if not present before)
			addDynamicTemplatesMapping(oss, osIndex);
			
			// Pages of 500 documents. The first scroll context lives 60 000 ms (1 minute), and
			// later scroll calls extend it to 600 000 ms (10 minutes).
			SearchRequest searchReq = new SearchRequest()
				.indices(osIndex)
				.source(new SearchSourceBuilder().size(500).query(QueryBuilders.matchAllQuery()))
				.scroll(new TimeValue(60000));
			
			// Get search results by using scroll search
			searchResponse = osClient.search(searchReq, RequestOptions.DEFAULT);
			
			BulkRequest bulkRequest = new BulkRequest().timeout(TimeValue.timeValueSeconds(60));
			
			do {
				for(SearchHit hit : searchResponse.getHits().getHits()) {
					Map<String,Object> sourceValues = hit.getSourceAsMap();
					
					boolean documentUpdateNecessary = false;
					
					// Add index document key value related lookup join data (result fields, e.g. people.*)
					for(String keyField : keyFields) {
						LOG.finest("Processing key field: "+keyField);
	
						// Get the lookup join related to the key field
						LookupJoin lookupJoin = lookupJoins.getLookupJoinByKeyField(keyField);
						
						// Old values are gathered before the key check, so both branches can
						// remove them.
						Map<String, Object> oldLookupValues = MapUtil.getEntriesWithKeyPrefix(sourceValues, lookupJoin.getResultFieldsPrefix());
						
						// Check that the sourceValues contain the given key field
						if(sourceValues.containsKey(keyField)) {
							// Get the column value used as filter value for the lookup join query
							Object columnValue = sourceValues.get(keyField);
							
							// Get the new lookup values to set for the OpenSearch index document
							Map<String, Object> newLookupValues = lookupJoin.getAlreadyPrefixedLookupData(oss, columnValue);
							
							LOG.finest("oldLookupValues: "+oldLookupValues);
							LOG.finest("newLookupValues: "+newLookupValues);
							
							// Only documents whose prefixed values differ are rewritten. Identical
							// maps add no bulk action.
							if(!oldLookupValues.equals(newLookupValues)) {
								LOG.finest("new and old lookup values are different, must be updated");
								
								// Change from false to true to indicate that the document values must be updated
								documentUpdateNecessary = true;
								
								// Remove the old lookup join values
								for(String oldKeyField : oldLookupValues.keySet()) {
									// Old keys are removed first, so result fields missing from
									// the new lookup data do not remain on the document.
									sourceValues.remove(oldKeyField);
								}
								
								// Add the new lookup join values
								sourceValues.putAll(newLookupValues);
							} else {
								LOG.finest("Great, the old and new lookup values are identical");
							}
						} else {
							LOG.finest("Did not find old lookup values");
							
							// Remove the old related lookup values
							for(String oldKeyField : oldLookupValues.keySet()) {
								// Only a removal that returns a value marks the document. A key
								// stored with a null value is dropped but does not trigger an
								// update on its own.
								if(sourceValues.remove(oldKeyField) != null) {
									// Change from false to true to indicate that the document values must be updated
									documentUpdateNecessary = true;
								}
							}
						}
					}
	
					if(documentUpdateNecessary) {
						LOG.finest("The document must be updated: "+hit);
						// The whole edited source is indexed under the same ID, replacing the
						// stored document.
						bulkRequest.add(new IndexRequest().index(osIndex).id(hit.getId()).source(sourceValues, XContentType.JSON));
					} else {			
						LOG.finest("Nothing to do, the document is already up to date: "+hit);
					}
					
					// Bulk action limit reached -> execute bulk and create new bulk action
					if(bulkRequest.numberOfActions() > 250) {
						BulkResponse bulkResponse = osClient.bulk(bulkRequest, RequestOptions.DEFAULT);
						LOG.info("Refreshed lookup joins indexed {"+bulkRequest.numberOfActions()+"}, hasFailures: {"+bulkResponse.hasFailures()+"}");
	
						bulkRequest = new BulkRequest().timeout(TimeValue.timeValueSeconds(60));
					}
				}
					
				// The do-while processes the current page before fetching the next, so an empty
				// first page still costs one scroll call. The loop ends on the first page with no
				// hits.
				searchResponse = osClient.scroll(new SearchScrollRequest(searchResponse.getScrollId()).scroll(new TimeValue(600000)), RequestOptions.DEFAULT);
			} while(searchResponse.getHits().getHits().length != 0);
				
			// Release the current scroll cursor
			oss.releaseScrollId(searchResponse);
				
			// Execute all remaining bulk actions
			if(bulkRequest.numberOfActions() > 0) {
				BulkResponse bulkResponse = osClient.bulk(bulkRequest, RequestOptions.DEFAULT);
				LOG.info("Refreshed lookup joins indexed {"+bulkRequest.numberOfActions()+"}, hasFailures: {"+bulkResponse.hasFailures()+"}");
			}
		} catch(IOException ex) {
			throw new OpenSearchRelatedException(ex);
		} catch(OpenSearchException ex) {
			throw new OpenSearchRelatedException(ex);
		} finally {
			// Release a scroll cursor that a failure left open; a finished scroll ends on an empty page
			if(searchResponse != null && searchResponse.getHits().getHits().length != 0) {
				oss.releaseScrollId(searchResponse);
			}
		}
	}
	
	/**
	 * Synchronized with registerForOpenSearchChanges, so register and unregister calls from
	 * different event handlers do not interleave.
	 */
	private synchronized void unregisterFromOpenSearchChanges() throws ServiceNotFoundException, JsonGenerationException {
		LOG.info("unregisterFromOpenSearchChanges");
		
		// Get the OpenSearch service
		OpenSearchService openSearchService = openSearchServiceTracker.getService();
		
		// Get the OpenSearch BPC plugin manager service
		OpenSearchBpcPluginManager openSearchBpcPluginManager = openSearchBpcPluginManagerTracker.getService();
				
		// Unregister all existing filters from the OpenSearch BPC module
		openSearchBpcPluginManager.unregisterAllFilters(openSearchService);
	}
	
	/**
	 * Rebuilds the full filter set from all jobs and instances on each call, so whichever module
	 * loads last completes the set.
	 */
	private synchronized void registerForOpenSearchChanges() throws ServiceNotFoundException, JsonGenerationException {
		LOG.info("registerForOpenSearchChanges");
				
		// Get the OpenSearch BPC plugin manager service
		OpenSearchBpcPluginManager openSearchBpcPluginManager = openSearchBpcPluginManagerTracker.getService();
				
		// Create the filters to register container
		FiltersDTO filtersToRegister = new FiltersDTO();
		
		// Register all used replication job related OpenSearch indices
		for(ReplicationJob job : replicationManagerTracker.getService().getJobs()) {
			addLookupJoinsToFiltersToRegisterContainer(job.getLookupJoins(), filtersToRegister);
		}
		
		// Register all used Log Service related OpenSearch indices
		try {
			LogServiceModule logServiceModule = moduleManagerTracker.getService().getModuleByClass(LogServiceModule.class);
			for(ModuleInstance moduleInstance : logServiceModule.getModuleInstances().values()) {
				LogServiceModuleInstance logServiceModuleInstance = (LogServiceModuleInstance)moduleInstance;
				
				if(logServiceModuleInstance.isOpenSearchLoggingEnabled()) {
					addLookupJoinsToFiltersToRegisterContainer(logServiceModuleInstance.getLookupJoins(), filtersToRegister);
				}
			}
		} catch(ModuleNotFoundException ex) {
			LOG.warning("Failed to register the used '"+LogServiceModule.class.getSimpleName()+"' indices for OpenSearch changes. The module is not loaded at the moment. Gets registered when loaded.");
		}
		
		LOG.info("Filters to register: "+filtersToRegister);
		
		// Register all filters for this module
		openSearchBpcPluginManager.registerFilters(filtersToRegister);
	}

	/**
	 * Adds one filter per lookup join, using its lookup index. Null or empty lookup joins add
	 * nothing.
	 */
	private void addLookupJoinsToFiltersToRegisterContainer(LookupJoins lookupJoins, FiltersDTO filtersToRegister) {
		LOG.info("addLookupJoinsToFiltersToRegisterContainer lookupJoins=..., filtersToRegister=...");
		
		if(lookupJoins != null && lookupJoins.hasEntries()) {
			for(LookupJoin lookupJoin : lookupJoins.getEntries()) {
				FilterDTO filterToRegister = new FilterDTO(lookupJoin.getLookupIndex(), true);
				filtersToRegister.addFilter(filterToRegister);
			}
		}
	}
	
	@Override
	public void handleOpenSearchBpcPluginIndexOperation(IndexOperationDTO indexOperation) throws ServiceNotFoundException {
		LOG.fine("handleOpenSearchBpcPluginIndexOperation indexOperation="+indexOperation);
	
		// Get the index names and aliases of the performed index operation
		Set<String> indexAndAliasNames = indexOperation.getIndexAndAliasNames();
		
		// Container for all index operation related updater data
		List<LookupJoinUpdaterData> updaterDatas = new ArrayList<LookupJoinUpdaterData>();
		
		// Check all replication job related lookup joins
		for(ReplicationJob job : replicationManagerTracker.getService().getJobs()) {
			// Get all of the replication job related lookup joins
			LookupJoins lookupJoins = job.getLookupJoins(); 
			
			// WOW - we got lookup joins for the given replication job
			if(lookupJoins != null && lookupJoins.hasEntries()) {
				// Get the lookup join entries which match the given lookup index
				List<LookupJoin> relatedLookupJoinEntries = lookupJoins.getLookupJoinsByLookupIndex(indexAndAliasNames);
				
				// Check that we found some related lookup join entries for the lookup join related to the replication job
				if(relatedLookupJoinEntries != null && !relatedLookupJoinEntries.isEmpty()) {
					// Initialize a new lookup joins updater for the replication job related OpenSearch index
					LookupJoinUpdaterData updaterData = new LookupJoinUpdaterData(job.getTarget().getIndex(), lookupJoins, LookupJoins.getKeyFields(relatedLookupJoinEntries));

					// Add the updater data to the over container
					updaterDatas.add(updaterData);
				}
			}
		}
		
		// Check all Log Service related lookup joins
		try {
			LogServiceModule logServiceModule = moduleManagerTracker.getService().getModuleByClass(LogServiceModule.class);
			for(ModuleInstance moduleInstance : logServiceModule.getModuleInstances().values()) {
				LogServiceModuleInstance logServiceModuleInstance = (LogServiceModuleInstance)moduleInstance;
				
				// Skip the instances which are not using OpenSearch logging
				if(!logServiceModuleInstance.isOpenSearchLoggingEnabled()) {
					continue;
				}
				
				// Get all of the Log Service related lookup joins
				LookupJoins lookupJoins = logServiceModuleInstance.getLookupJoins();		
				
				// Skip the Log Service Module instance when no lookup joins configured
				if(!lookupJoins.hasEntries()) {
					continue;
				}	
				
				// Get the lookup join entries which match the given lookup index
				List<LookupJoin> relatedLookupJoinEntries = lookupJoins.getLookupJoinsByLookupIndex(indexAndAliasNames);

				// Check that we found some related lookup join entries for the lookup join related to the Log Service module instance
				if(relatedLookupJoinEntries != null && !relatedLookupJoinEntries.isEmpty()) {
					try {
						LogServiceModuleInstance.OpenSearchConfig openSearchConfig = logServiceModuleInstance.getOpenSearchConfig();
						
						boolean childProcessingEnabled = openSearchConfig.child != null;
						
						// Add the parent OpenSearch index to the updater data for the log service module instance related lookup joins, but only if a parent is configured
						if(openSearchConfig.parent != null) {
							LookupJoinUpdaterData parentUpdaterData = new LookupJoinUpdaterData(openSearchConfig.parent.index, lookupJoins, LookupJoins.getKeyFields(relatedLookupJoinEntries));
							updaterDatas.add(parentUpdaterData);
						}
										
						// Add the child OpenSearch index to the updater data for the log service module instance related lookup joins
						if(childProcessingEnabled) {
							LookupJoinUpdaterData childUpdaterData = new LookupJoinUpdaterData(openSearchConfig.child.index, lookupJoins, LookupJoins.getKeyFields(relatedLookupJoinEntries));
							updaterDatas.add(childUpdaterData);
						}
					} catch(LogServiceSettingsException e) {
						// Log the error but keep the other lookup joins working
						LOG.log(Level.SEVERE, "Could not get the OpenSearch settings.", e);
					}
				}
			}
		} catch(ModuleNotFoundException ex) {
			LOG.warning("Skipping '"+LogServiceModule.class.getSimpleName()+"' indices related events until the module is loaded.");
		}
		
		// Start the lookup joins update process which is running in the background
		for(LookupJoinUpdaterData updaterData : updaterDatas) {
			LOG.info("Loookup joins to refresh: "+updaterData);
			
			// Check for existing (and still running) job related to the updater data to cancel it before starting the new one
			Future<Boolean> lookupJoinUpdaterFuture = lookupJoinsUpdates.get(updaterData.getIndex());
			if(lookupJoinUpdaterFuture != null && !lookupJoinUpdaterFuture.isDone()) {
				// Cancel update task due to a new one
				lookupJoinUpdaterFuture.cancel(true);
			}
			
			// Submit the updater to the executor service
			Future<Boolean> futureUpdate = executorService.submit(new LookupJoinsUpdater(this, updaterData));
			
			// Add the updater update to the updates container
			lookupJoinsUpdates.put(updaterData.getIndex(), futureUpdate);
		}
	}

	/**
	 * Falls back to false when the services cannot be reached, which means no filters get
	 * registered.
	 */
	private boolean isMasterServer() {
		LOG.fine("isMasterServer");
		
		try {
			return this.moduleManagerTracker.getService().getModuleByClass(CoreModule.class).isMasterServer();
		} catch(ServiceNotFoundException | ModuleNotFoundException ex) {
			LOG.log(Level.SEVERE, "Having big troubles to get the ModuleManager service and CoreModule.", ex);
			return false;
		}
	}
	
	/**
	 * Falls back to false when the services cannot be reached, so maintenance mode is then treated
	 * as off.
	 */
	private boolean isMaintenanceModeEnabled() {
		LOG.fine("isMaintenanceModeEnabled");
		
		try {
			return this.moduleManagerTracker.getService().getModuleByClass(CoreModule.class).isMaintenanceModeEnabled();
		} catch(ServiceNotFoundException | ModuleNotFoundException ex) {
			LOG.log(Level.SEVERE, "Having big troubles to get the ModuleManager service and CoreModule.", ex);
			return false;			
		}	
	}
	
	/**
	 * Registers only on a master server outside maintenance mode. Errors are logged so event
	 * delivery goes on.
	 */
	private class ReplicationModuleLoadedEventHandler extends AbstractBackendModuleLoadedEventHandler {
		@Override
		public void processLoadedModule(de.solnotor.bpc.api.Module module) {
			LOG.info(this.getClass().getSimpleName()+".processLoadedModule module=...");
			
			try {
				// Register OpenSearch events on the master server if "maintenance mode" is disabled
				if(isMasterServer() && !isMaintenanceModeEnabled()) {
					registerForOpenSearchChanges();
				}
			} catch(Exception ex) {
				LOG.log(Level.SEVERE, "Failed to register for OpenSearch changes.", ex);
			}
		}
	}

	/**
	 * Same rule as the replication handler. Loading either module rebuilds the complete filter
	 * set.
	 */
	private class LogServiceModuleLoadedEventHandler extends AbstractBackendModuleLoadedEventHandler {
		@Override
		public void processLoadedModule(de.solnotor.bpc.api.Module module) {
			LOG.info(this.getClass().getSimpleName()+".processLoadedModule module=...");
			
			try {
				// Register OpenSearch events on the master server if "maintenance mode" is disabled
				if(isMasterServer() && !isMaintenanceModeEnabled()) {
					registerForOpenSearchChanges();
				}
			} catch(Exception ex) {
				LOG.log(Level.SEVERE, "Failed to register for OpenSearch changes.", ex);
			}
		}
	}
	
	private class MaintenanceModeChangedEventHandler extends AbstractMaintenanceModeAcknowledgeEventHandler {
		public MaintenanceModeChangedEventHandler(BundleContext bundleContext) {
			super(bundleContext, "_core");
		}

		@Override
		public void processNewMaintenanceMode(boolean enabled) {
			LOG.info(this.getClass().getSimpleName()+".processNewMaintenanceMode enabled="+enabled);
		
			try {
				// React to the new maintenance mode
				if(enabled) {
					// Unregister all OpenSearch filters
					unregisterFromOpenSearchChanges();
				} else if(isMasterServer()) {
					// Register AND allow OpenSearch events on the master server
					registerForOpenSearchChanges();
				}
			} catch(Exception ex) {
				LOG.log(Level.SEVERE, "Failed to process the maintenance mode changed event.", ex);
			}
		}
	}
	
	private class MasterOrSlaveModeChangedEventHandler extends AbstractEventHandler {
		@Override
		protected void processEvent(Event event) {
			LOG.info(this.getClass().getSimpleName()+".processEvent event=...");
			
			try {
				Object serverModeObject = event.getProperty("serverMode");
				event.getProperty("thisServerUUID");
				event.getProperty("masterServerUUID");
				
				// Register for OpenSearch changes if master mode is active
				if("master".equals(serverModeObject)) {
					// Register only if "maintenance mode" is disabled
					if(!isMaintenanceModeEnabled()) {
						registerForOpenSearchChanges();				
					}
				// Unregister from OpenSearch changes if slave mode is active
				} else if("slave".equals(serverModeObject)) {				
					// Unregister all OpenSearch filters
					unregisterFromOpenSearchChanges();
				} else {
					// Any other value leaves the current registration unchanged.
					LOG.log(Level.SEVERE, "Please inform the BPC developers that an unknown 'serverMode' property value is used: "+serverModeObject);
				}
			} catch(Exception ex) {
				LOG.log(Level.SEVERE, "Failed to process the set as master or slave mode changed event.", ex);
			}
		}
	}
}
