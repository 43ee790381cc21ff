package de.solnotor.bpc.logservice.opensearch;

import de.solnotor.bpc.api.Percolator;
import de.solnotor.bpc.api.PercolatorsManager;
import de.solnotor.bpc.api.PercolatorsProcessor;
import de.solnotor.bpc.api.exception.LogServiceException;
import de.solnotor.bpc.api.exception.LogServiceSettingsException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexMappingNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.BpcIndexCreateCallable;
import de.solnotor.bpc.api.opensearch.BpcIndexState;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcIndexMapping;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcQueryBuilder;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcSortBuilder;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.lookupjoins.LookupJoin;
import de.solnotor.bpc.core.lookupjoins.LookupJoins;
import de.solnotor.bpc.core.percolators.PercolatorsProcessorImpl;
import de.solnotor.bpc.core.replicator.OpenSearchRecordID;
import de.solnotor.bpc.logservice.LogService;
import de.solnotor.bpc.logservice.LogServiceModule;
import de.solnotor.bpc.logservice.LogServiceModuleInstance;
import de.solnotor.bpc.logservice.resource.LogData;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.io.IOException;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.opensearch.OpenSearchException;
import org.opensearch.action.admin.indices.settings.put.UpdateSettingsRequest;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.get.GetRequest;
import org.opensearch.action.get.GetResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.search.SearchScrollRequest;
import org.opensearch.action.update.UpdateRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.settings.Settings;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.opensearch.search.sort.SortBuilder;

/**
 * Keeps no per-call state in its fields, so one instance can serve many module instances: every
 * call takes its index names, key columns and field config from the LogServiceModuleInstance it is
 * given.
 */
public class OpenSearchLogService implements LogService {

	private final static Logger LOG = Logger.getLogger(OpenSearchLogService.class.getName());

	private final OpenSearchService oss;
	private final PercolatorsManager percolatorsManager;
	/**
	 * Index settings passed unchanged to oss.createIndex whenever logData has to create a parent
	 * or child index; this class never applies them to an index that already exists.
	 */
	private final Map<String, Object> defaultIndexCreationSettings;
	/**
	 * Raw list placed under "dynamic_templates" in every mapping that fieldsAsOpenSearchMapping
	 * builds, both on index creation and on mapping updates; a null or empty list leaves the key
	 * out entirely.
	 */
	private final List defaultDynamicTemplates;


	/**
	 * The locks are static, so they serialize index preparation and mapping updates across every
	 * instance of this class in the JVM; one lock covers all parent indexes whatever their names,
	 * and the other covers all child indexes.
	 */
	private final static Object PARENT_INDEX_LOCK = new Object();
	private final static Object CHILD_INDEX_LOCK = new Object();

	public OpenSearchLogService(OpenSearchService oss,
			PercolatorsManager percolatorsManager,
			Map<String, Object> defaultIndexCreationSettings,
			List defaultDynamicTemplates) {
		this.oss = oss;
		this.percolatorsManager = percolatorsManager;

		this.defaultIndexCreationSettings = defaultIndexCreationSettings;
		this.defaultDynamicTemplates = defaultDynamicTemplates;
	}

	/**
	 * Builds the document id from the values of the key columns, in the order the columns are
	 * listed, so the same key values always produce the same id and a re-log overwrites the
	 * earlier document instead of adding a new one.
	 */
	private String createRecordId(List<String> idColumns, Map<String, Object> data) throws LogServiceException {
		LOG.fine("createRecordId idColumns=" + idColumns + ", data=...");
		// The case-insensitive TreeMap lets a key column configured as "ORDER_ID" find a data
		// entry named "order_id"; if the data holds two keys differing only in case, just one of
		// them survives the copy.
		Map<String, Object> caseInsensitiveMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		caseInsensitiveMap.putAll(data);

		Collection<Object> idColumnValues = new ArrayList<>();

		for (String idColumn : idColumns) {
			Object value = caseInsensitiveMap.get(idColumn);
			// An entry whose value is null counts as missing just like an absent key, and the
			// whole data map is put into the error text to help locate the bad entry.
			if (value == null) {
				throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FIELD_MISSING,
					"Did not find the key field '${keyField}' in the log data entry: ${data}",
					MapUtil.mapOf("keyField", idColumn,
					"data", "" + caseInsensitiveMap));
			}
			idColumnValues.add(value);
		}

		// Values go in idColumns order, so with key columns [A, B] the data {B=2, A=1} yields the
		// id for (1, 2); reordering the configured key columns changes every derived id.
		return OpenSearchRecordID.create(idColumnValues);
	}

	/**
	 * Enriches one record with the data each configured lookup join returns for that record's key
	 * value; the joined keys arrive already prefixed from LookupJoin.
	 */
	public Map<String, Object> createDataContainerWithLookupJoinData(Map<String, Object> data, LookupJoins lookupJoins) throws OpenSearchRelatedException {
		// Without any join entries the caller's map itself is returned, not a copy, so callers
		// must not rely on getting a fresh map back.
		if (lookupJoins != null && lookupJoins.hasEntries()) {
			Map<String, Object> result = new HashMap<>(data);
			for (LookupJoin lookupJoin : lookupJoins.getEntries()) {
				// The key is read from result rather than from data, so a join can use a field
				// that an earlier join in the list just added; the order of the join entries
				// therefore matters.
				Object value = result.get(lookupJoin.getKeyField());
				if (value != null) {
					Map<String, Object> alreadyPrefixedLookupData = lookupJoin.getAlreadyPrefixedLookupData(oss, value);
					for (Map.Entry<String, Object> alreadyPrefixedLookupDataEntry : alreadyPrefixedLookupData.entrySet()) {
						// Joined values overwrite any existing field of the same name, including
						// fields that came in with the original record.
						result.put(alreadyPrefixedLookupDataEntry.getKey(), alreadyPrefixedLookupDataEntry.getValue());
					}
				}
			}
			return result;
		} else {
			return data;
		}
	}

	/**
	 * Collects the document ids of every child whose parentKeyField equals parentId, paging
	 * through the child index with a scroll; it only reads hit ids, so the source fetch is limited
	 * to the key field.
	 */
	private Set<String> getAllChildIDsOfParent(final LogServiceModuleInstance.OpenSearchConfig openSearchSettings,
											   final String parentKeyField,
											   final String parentId) throws OpenSearchRelatedException {
		LOG.info("getAllChildIDsOfParent esSettings=" + openSearchSettings + ", parentKeyField=" + parentKeyField + ", parentId=" + parentId);
		try {
			// With no child section configured no request is sent and an empty set is returned, so
			// callers may merge the result without any null checks.
			boolean childProcessingEnabled = openSearchSettings.child != null;

			Set<String> result = new HashSet<>();

			if (childProcessingEnabled) {
				RestHighLevelClient osClient = this.oss.getClient();

				// Pages of 100 hits are fetched, and the scroll context is kept alive for 60
				// seconds between pages; the constant-score wrapper skips relevance scoring, which
				// the id collection does not need.
				SearchRequest searchRequest = new SearchRequest()
						.indices(openSearchSettings.child.index)
						.source(new SearchSourceBuilder()
							.fetchSource(new String[]{parentKeyField}, null) // only need the id fields of the child index (all fields will be converted to a flat map => easy to fetch the id)
							.size(100)
							.query(QueryBuilders.constantScoreQuery(QueryBuilders.termQuery(parentKeyField, parentId))))
						.scroll(new TimeValue(60000));

				SearchResponse searchResponse = osClient.search(searchRequest, RequestOptions.DEFAULT);

				// The first page comes from the search and each further page from a scroll call,
				// until a page comes back empty; for 250 matches that is pages of 100, 100 and 50
				// and then an empty one, so three scroll calls in all.
				do {
					for (SearchHit hit : searchResponse.getHits().getHits()) {
						// The hit id is the child's record id as stored in OpenSearch, which is
						// exactly what the bulk delete requests in deleteData need.
						result.add(hit.getId());
					}

					searchResponse = osClient.scroll(
							new SearchScrollRequest(searchResponse.getScrollId())
									.scroll(new TimeValue(60000)),
							RequestOptions.DEFAULT
					);
				} while (searchResponse.getHits().getHits().length != 0);

				// The scroll is released through the last response, whose scroll id is the current
				// one after the final, empty page.
				oss.releaseScrollId(searchResponse);
			}

			return result;
		} catch (IOException ex) {
			throw new OpenSearchRelatedException(ex);
		} catch (OpenSearchException ex) {
			throw new OpenSearchRelatedException(ex);
		}
	}

	/**
	 * Returns the full source of every child of one parent, in the order given by
	 * childSortBuilders, using the same 100-hit scroll paging as getAllChildIDsOfParent.
	 */
	private List<Map<String, Object>> getAllChildDocumentsOfParent(final LogServiceModuleInstance.OpenSearchConfig openSearchSettings,
																   final String parentKeyField,
																   final Object parentId,
																   final List<SortBuilder> childSortBuilders
																   ) throws OpenSearchRelatedException {
		LOG.info("getAllChildDocumentsOfParent esSettings=" + openSearchSettings + ", parentKeyField=" + parentKeyField+ ", parentId=" + parentId + ", childSortBuilders=" + childSortBuilders);
		try {
			List<Map<String, Object>> result = new ArrayList<>();
			RestHighLevelClient osClient = this.oss.getClient();

			SearchSourceBuilder ssb = new SearchSourceBuilder()
				.size(100)
				.query(QueryBuilders.constantScoreQuery(QueryBuilders.termQuery(parentKeyField, parentId)));
			// Sorts are added in list order, so the first builder is the primary sort key; a null
			// list leaves the children in the order OpenSearch returns them.
			if (childSortBuilders != null) {
				for (SortBuilder childSortBuilder : childSortBuilders) {
					ssb.sort(childSortBuilder);
				}
			}

			// Unlike getAllChildIDsOfParent this method does not check for a child section, so
			// callers must only call it when child processing is enabled.
			SearchRequest searchRequest = new SearchRequest()
				.indices(openSearchSettings.child.index)
				.source(ssb)
				.scroll(new TimeValue(60000));

			SearchResponse searchResponse = osClient.search(searchRequest, RequestOptions.DEFAULT);
			// Same loop as in getAllChildIDsOfParent: the first page from the search, further
			// pages from scroll calls, and a stop at the first empty page.
			do {
				for (SearchHit hit : searchResponse.getHits().getHits()) {
					result.add(hit.getSourceAsMap());
				}

				searchResponse = osClient.scroll(
					new SearchScrollRequest(searchResponse.getScrollId())
						.scroll(new TimeValue(60000)),
					RequestOptions.DEFAULT
				);
			} while (searchResponse.getHits().getHits().length != 0);

			oss.releaseScrollId(searchResponse);

			return result;
		} catch (IOException ex) {
			throw new OpenSearchRelatedException(ex);
		} catch (OpenSearchException ex) {
			throw new OpenSearchRelatedException(ex);
		}
	}

	/**
	 * Chooses the sort for a query: explicit compact sort instructions win, and otherwise the key
	 * fields are sorted one after another in the given direction, all resolved against the index
	 * mapping.
	 */
	private List<SortBuilder> createSortBuilders(String sortInstructions, List<String> keyFields, String keyFieldsDirection, BpcIndexMapping indexMapping) {
		// When instructions are present the key fields and the direction are ignored completely,
		// so a user sort that leaves ties has no key-based tie-break.
		if (!StringUtil.isNullOrEmpty(sortInstructions)) {
			return BpcSortBuilder
				.init(indexMapping)
				.addSortFromCompactFormat(sortInstructions)
				.build();
		} else {
			BpcSortBuilder bpcSortBuilder = BpcSortBuilder
				.init(indexMapping);

			// Example: with sortInstructions null, keyFields [A, B] and "DESC", the sort is A
			// descending and then B descending; null keyFields yields a builder with no sort
			// added.
			if (keyFields != null) {
				for (String keyField : keyFields) {
					bpcSortBuilder.addSort(keyField, keyFieldsDirection);
				}
			}

			return bpcSortBuilder.build();
		}
	}

	/**
	 * Deletes parents by their key values together with all their children, and returns a task
	 * that informs percolator clients afterwards; the order is to gather ids, process percolators,
	 * then send the bulk delete.
	 */
	@Override
	public FutureTask<Exception> deleteData(LogServiceModuleInstance moduleInstance, List<String> parentIDs) throws LogServiceException {
		LOG.info("deleteData moduleInstance=" + moduleInstance + ", parentIDs=" + parentIDs);
		try {
			RestHighLevelClient osClient = this.oss.getClient();

			final LogServiceModuleInstance.OpenSearchConfig openSearchConfig = moduleInstance.getOpenSearchConfig();
			LogServiceModuleInstance.KeysConfig keysConfig = moduleInstance.getKeysConfig();
			final boolean childProcessingEnabled = openSearchConfig.child != null;

			/**
			 * parentIDs List<String> ---(1) parent, (A) child MAPPING---> List<String> ---(N) parent, (N * A) child
			 * <p>
			 * (A) = task childs per parent <p>
			 * <p>
			 * (1) parent ---(A) childs MAPPING---> (A) childs => open search child index document id's are the result
			 */

			Set<String> openSearchParentRecordIDs = new HashSet<>();

			// Each parent id becomes a one-element record id, built the same way createRecordId
			// does for a one-column key; the set also drops duplicate parent ids.
			for (String parentId : parentIDs) {
				String parentRecordId = OpenSearchRecordID.create(Arrays.asList(parentId));
				openSearchParentRecordIDs.add(parentRecordId);
			}

			final Set<String> openSearchChildRecordIDs;

			// Child ids are gathered by searching the child index before the bulk delete runs,
			// while the child documents can still be found by their parent key.
			if (childProcessingEnabled) {
				// The first configured child key column is taken as the field that holds the
				// parent's key value in the child documents.
				String parentKeyField = keysConfig.child.getIdColumnsAsList().get(0); // currently we have one parent key field

				openSearchChildRecordIDs = new HashSet<>();

				for (String parentId : parentIDs) {
					openSearchChildRecordIDs.addAll(
							getAllChildIDsOfParent(openSearchConfig, parentKeyField, parentId)
					);
				}
			} else {
				openSearchChildRecordIDs = null;
			}

			final PercolatorsProcessor parentPercolatorsProcessor;
			final PercolatorsProcessor childPercolatorsProcessor;
			{
				// Each processor is given the index's valid percolators and the ids being deleted,
				// with a cap of 10000 ids, and is run through processForDeleted before the delete
				// request is sent.
				Set<Percolator> parentPercolatorsFromIndex = percolatorsManager.getAllValidPercolatorsFromIndex(this.oss, openSearchConfig.parent.index);

				parentPercolatorsProcessor = new PercolatorsProcessorImpl(
						this.oss,
						openSearchConfig.parent.index,
						parentPercolatorsFromIndex
				);
				parentPercolatorsProcessor.setMaxNumberOfProcessableDatabaseIDs(10000);

				parentPercolatorsProcessor.keepDeletedDatabaseIDs(openSearchParentRecordIDs);

				parentPercolatorsProcessor.processForDeleted();
			}

			// The child processor is only built when child processing is on, and otherwise left
			// null; the callable below reads it only under the same condition.
			if (childProcessingEnabled) {
				Set<Percolator> childPercolatorsFromIndex = percolatorsManager.getAllValidPercolatorsFromIndex(this.oss, openSearchConfig.child.index);

				childPercolatorsProcessor = new PercolatorsProcessorImpl(
						this.oss,
						openSearchConfig.child.index,
						childPercolatorsFromIndex
				);
				childPercolatorsProcessor.setMaxNumberOfProcessableDatabaseIDs(10000);

				childPercolatorsProcessor.keepDeletedDatabaseIDs(openSearchChildRecordIDs);

				childPercolatorsProcessor.processForDeleted();
			} else {
				childPercolatorsProcessor = null;
			}

			// Parent and child deletes go out together in one bulk request with a 60-second
			// timeout.
			BulkRequest bulkRequest = new BulkRequest().timeout(TimeValue.timeValueSeconds(60));
			for (String parentRecordId : openSearchParentRecordIDs) {
				bulkRequest.add(new DeleteRequest(openSearchConfig.parent.index).id(parentRecordId));
			}
			if (childProcessingEnabled) {
				for (String childRecordId : openSearchChildRecordIDs) {
					bulkRequest.add(new DeleteRequest(openSearchConfig.child.index).id(childRecordId));
				}
			}

			BulkResponse bulkResponse = osClient.bulk(bulkRequest, RequestOptions.DEFAULT);
			if (bulkResponse.hasFailures()) {
				LOG.log(Level.SEVERE, "Errors on bulk action: " + bulkResponse.buildFailureMessage());
				// On item failures this method logs the failure message and returns null instead
				// of a task, and throws nothing, so callers must treat null as a failed delete.
				return null;
			} else {
				LOG.fine("ES call done");
				// The task is returned unstarted; the caller decides when and on which thread to
				// run it, and nothing is reported to percolator clients until it does.
				return new FutureTask<Exception>(new Callable<Exception>() {

					@Override
					public Exception call() {
						// The callable returns any exception instead of throwing it, so a caller
						// reading the FutureTask result gets null on success and the exception on
						// failure.
						try {
							percolatorsManager.informClientsAboutReplicatedData(
									OpenSearchLogService.this.oss,
									openSearchConfig.parent.index,
									parentPercolatorsProcessor
							);

							if (childProcessingEnabled) {
								percolatorsManager.informClientsAboutReplicatedData(
										OpenSearchLogService.this.oss,
										openSearchConfig.child.index,
										childPercolatorsProcessor
								);
							}

							return null;
						} catch (Exception ex) {
							LOG.log(Level.SEVERE, ex.getMessage(), ex);
							return ex;
						}
					}
				});
			}
		} catch (IOException  | OpenSearchException | OpenSearchRelatedException ex) {
			throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FAILURE,
				"Failed to delete OpenSearch data.", ex);
		}
	}

	/**
	 * Deletes selected children of a single parent; the flow mirrors deleteData for the child
	 * index only, except that a failed bulk throws here instead of returning null.
	 */
	@Override
	public FutureTask<Exception> deleteChildData(LogServiceModuleInstance moduleInstance, String parentId, List<String> childIDs) throws LogServiceException {
		LOG.info("deleteChildData moduleInstance=" + moduleInstance + ", parentId=" + parentId + ", childIDs=" + childIDs);
		try {
			RestHighLevelClient osClient = this.oss.getClient();

			final LogServiceModuleInstance.OpenSearchConfig openSearchConfig = moduleInstance.getOpenSearchConfig();
			final boolean childProcessingEnabled = openSearchConfig.child != null;

			// With no child index configured there is nothing to delete, so null is returned and
			// no request is sent.
			if (!childProcessingEnabled) {
				return null;
			} else {
				Set<String> openSearchChildRecordIDs = new HashSet<>();

				for (String childId : childIDs) {
					// The child record id is built from (parentId, childId) in that order, which
					// matches createRecordId only for a child key made of the parent column
					// followed by the child column.
					String childRecordId = OpenSearchRecordID.create(Arrays.asList(parentId, childId));
					openSearchChildRecordIDs.add(childRecordId);
				}

				final PercolatorsProcessor childPercolatorsProcessor;
				{
					Set<Percolator> childPercolatorsFromIndex = percolatorsManager.getAllValidPercolatorsFromIndex(this.oss, openSearchConfig.child.index);

					childPercolatorsProcessor = new PercolatorsProcessorImpl(
							this.oss,
							openSearchConfig.child.index,
							childPercolatorsFromIndex
					);
					childPercolatorsProcessor.setMaxNumberOfProcessableDatabaseIDs(10000);

					childPercolatorsProcessor.keepDeletedDatabaseIDs(openSearchChildRecordIDs);

					childPercolatorsProcessor.processForDeleted();
				}

				BulkRequest bulkRequest = new BulkRequest().timeout(TimeValue.timeValueSeconds(60));
				for (String childRecordId : openSearchChildRecordIDs) {
					bulkRequest.add(new DeleteRequest(openSearchConfig.child.index).id(childRecordId));
				}

				// An empty childIDs list still sends the bulk request, with no actions in it.
				BulkResponse bulkResponse = osClient.bulk(bulkRequest, RequestOptions.DEFAULT);
				if (bulkResponse.hasFailures()) {
					throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_DELETE_FAILED,
						"Failed to delete log service data. OpenSearch error: ${error}",
						MapUtil.mapOf("error", bulkResponse.buildFailureMessage()));
				} else {
					LOG.fine("OpenSearch call done");
					// Informs percolator clients about the child index only, since no parent
					// document was touched here.
					return new FutureTask<Exception>(new Callable<Exception>() {

						@Override
						public Exception call() {
							try {
								percolatorsManager.informClientsAboutReplicatedData(OpenSearchLogService.this.oss, openSearchConfig.child.index, childPercolatorsProcessor);
								return null;
							} catch (Exception ex) {
								LOG.log(Level.SEVERE, ex.getMessage(), ex);
								return ex;
							}
						}
					});
				}
			}
		} catch (IOException  | OpenSearchException | OpenSearchRelatedException ex) {
			throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FAILURE,
				"Failed to delete OpenSearch data.", ex);
		}
	}

	/**
	 * Turns the configured field types into an OpenSearch mapping "properties" map; type names
	 * match case-insensitively, and any type not listed here gets no explicit mapping and is left
	 * to dynamic mapping.
	 */
	public static Map<String, Object> fieldsAsOpenSearchMappingProperties(Map<String, LogServiceModuleInstance.FieldsConfig.Field> fields) {
		LOG.fine("fieldsAsOpenSearchMappingProperties fields=" + fields);
		Map<String, Object> properties = new HashMap<>();

		if (fields != null && !fields.isEmpty()) {
			for (String fieldName : fields.keySet()) {
				LogServiceModuleInstance.FieldsConfig.Field field = fields.get(fieldName);

				// Fields marked skipOS are never written by logData, so they get no mapping here
				// either.
				if (field.skipOS) {
					continue;
				}

				// "binary" and "attachment" both map to the binary type, so attachment content is
				// stored but is not searchable by field value.
				if ("binary".equalsIgnoreCase(field.type)
					|| "attachment".equalsIgnoreCase(field.type)) {
					properties.put(fieldName, MapUtil.mapOf("type", "binary"));
				}
				if ("integer".equalsIgnoreCase(field.type)) {
					properties.put(fieldName, MapUtil.mapOf("type", "integer"));
				}
				if ("long".equalsIgnoreCase(field.type)) {
					properties.put(fieldName, MapUtil.mapOf("type", "long"));
				}
				if ("float".equalsIgnoreCase(field.type)) {
					properties.put(fieldName, MapUtil.mapOf("type", "float"));
				}
				if ("double".equalsIgnoreCase(field.type)) {
					properties.put(fieldName, MapUtil.mapOf("type", "double"));
				}
				if ("boolean".equalsIgnoreCase(field.type)) {
					properties.put(fieldName, MapUtil.mapOf("type", "boolean"));
				}
				// The plain "timestamp" type uses the date type's default format, while
				// "date:iso8601_millis" also sets an explicit format that accepts either ISO
				// strings or epoch milliseconds.
				if ("timestamp".equalsIgnoreCase(field.type)) {
					properties.put(fieldName, MapUtil.mapOf("type", "date"));
				}
				if ("date:iso8601_millis".equalsIgnoreCase(field.type)) {
					properties.put(fieldName, MapUtil.mapOf("type", "date",
						"format", "strict_date_optional_time||epoch_millis"));
				}
				// A text field gets two keyword subfields: raw, for exact matches and sorting, and
				// lowercase, for case-insensitive exact matches; the lowercaseNormalizer must be
				// defined in the index settings, or OpenSearch rejects the mapping.
				if ("text".equalsIgnoreCase(field.type)) {
					properties.put(fieldName, MapUtil.mapOf(
						"type", "text",
						"fields", MapUtil.mapOf(
							"raw", MapUtil.mapOf("type", "keyword"),
							"lowercase", MapUtil.mapOf("type", "keyword", "normalizer", "lowercaseNormalizer"))
					));
				}
			}
		}

		// The percolator field is added even when fields is null or empty, so the returned map is
		// never empty and the index can always store percolator queries.
		properties.put("_percolator_query", MapUtil.mapOf("type", "percolator"));
		return properties;
	}

	/**
	 * Builds the full mapping body for createIndex and updateIndexMapping from the default dynamic
	 * templates and the field properties.
	 */
	private Map<String, Object> fieldsAsOpenSearchMapping(OpenSearchService oss, Map<String, LogServiceModuleInstance.FieldsConfig.Field> fields) {
		LOG.fine("fieldsAsOpenSearchMapping oss=..., fields=" + fields);
		Map<String, Object> mapping = new HashMap<>();

		if (this.defaultDynamicTemplates != null && !this.defaultDynamicTemplates.isEmpty()) {
			// only add the default dynamic templates if any exist
			mapping.put("dynamic_templates", this.defaultDynamicTemplates);
		}

		Map properties = fieldsAsOpenSearchMappingProperties(fields);

		// Because of the percolator field this condition always holds, so "properties" is always
		// present in the mapping.
		if (properties != null && !properties.isEmpty()) {
			mapping.put("properties", properties);
		}

		return mapping;
	}

	/**
	 * Writes one batch of log data: it prepares the indexes, transforms and keys each entry, sends
	 * a single bulk request, and returns a task that informs percolator clients.
	 */
	@Override
	public FutureTask<Exception> logData(final LogServiceModuleInstance moduleInstance, ZonedDateTime currentDateTime, final LogData logData) throws LogServiceException {
		LOG.info("logData moduleInstance=" + moduleInstance + ", logData=...");
		try {
			final LogServiceModuleInstance.OpenSearchConfig openSearchConfig = moduleInstance.getOpenSearchConfig();
			final LogServiceModuleInstance.KeysConfig keysConfig = moduleInstance.getKeysConfig();
			final LogServiceModuleInstance.FieldsConfig fieldsConfig = moduleInstance.getFieldsConfig();
			final LookupJoins lookupJoins = moduleInstance.getLookupJoins();
			final boolean childProcessingEnabled = openSearchConfig.child != null;

			// The lock makes the state check, index creation and pipeline creation run one thread
			// at a time in this JVM, so two concurrent first writes do not both try to create the
			// same index.
			synchronized (PARENT_INDEX_LOCK) {
				try {
					BpcIndexState parentIndexState = this.oss.getIndexState(openSearchConfig.parent.index);

					// The callable gives prepareUsing a way to create the index with the default
					// settings and the parent field mapping; BpcIndexState decides whether it is
					// called.
					parentIndexState.prepareUsing(new BpcIndexCreateCallable() {

						@Override
						public String createIndex(OpenSearchService oss) throws OpenSearchRelatedException, ServiceNotFoundException, ModuleNotFoundException {
							return oss.createIndex(
									openSearchConfig.parent.index,
									defaultIndexCreationSettings,
									fieldsAsOpenSearchMapping(
										OpenSearchLogService.this.oss,
										fieldsConfig.parent
									)
							);
						}
					});

					// The pipeline is needed before any document is written, because every index
					// request below names it.
					if (!oss.existsAttachmentsPipeline(openSearchConfig.parent.index)) {
						oss.prepareAttachmentsPipeline(openSearchConfig.parent.index);
					}
				} catch (Exception ex) {
					// Any preparation failure, including an unchecked one, aborts the whole call
					// before a single document is sent, and the index name is carried in the error
					// data.
					throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_LOGGING_FAILED,
							"Failed to prepare the parent index: ${error}",
							MapUtil.mapOf("index", openSearchConfig.parent.index,
									"error", ex.getLocalizedMessage()),
						ex);
				}
			}

			// The child index is only prepared when child processing is on, under its own lock, so
			// parent preparation and child preparation do not block each other.
			if (childProcessingEnabled) {
				synchronized (CHILD_INDEX_LOCK) {
					try {
						BpcIndexState childIndexState = this.oss.getIndexState(openSearchConfig.child.index);

						childIndexState.prepareUsing(new BpcIndexCreateCallable() {

							@Override
							public String createIndex(OpenSearchService oss) throws OpenSearchRelatedException, ServiceNotFoundException, ModuleNotFoundException {
								return oss.createIndex(
										openSearchConfig.child.index,
										defaultIndexCreationSettings,
										fieldsAsOpenSearchMapping(
												OpenSearchLogService.this.oss,
												fieldsConfig.child
										)
								);
							}
						});

						if (!oss.existsAttachmentsPipeline(openSearchConfig.child.index)) {
							oss.prepareAttachmentsPipeline(openSearchConfig.child.index);
						}
					} catch (Exception ex) {
						throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_LOGGING_FAILED,
								"Failed to prepare the child index: ${error}",
								MapUtil.mapOf(
									"index", openSearchConfig.child.index,
									"error", ex.getLocalizedMessage()),
							ex);
					}
				}
			}

			RestHighLevelClient osClient = this.oss.getClient();


			// The skip sets and the lowercase timestamp field sets are read once here and reused
			// for every entry in the batch.
			final Set<String> parentFieldsToSkip = fieldsConfig.getOpenSearchParentFieldsToSkip();
			final Set<String> childFieldsToSkip = fieldsConfig.getOpenSearchChildFieldsToSkip();

			final Set<String> parentTimestampFieldsInLowerCase = fieldsConfig.getParentTimestampFieldsInLowerCase();
			final Set<String> childTimestampFieldsInLowerCase = fieldsConfig.getChildTimestampFieldsInLowerCase();


			BulkRequest bulkRequest = new BulkRequest().timeout(TimeValue.timeValueSeconds(60));

			// Every entry's parent and children go into the same bulk request, so the size of one
			// request grows with the whole batch.
			for (LogData.LogDataEntry logDataEntry : logData.entries) {
				if (logDataEntry.parent != null) {
					// Lookup joins run first, so joined fields are also subject to skipping,
					// sysdate replacement and date formatting; date formatting runs last, so it
					// also covers values that the placeholder step produced.
					Map<String, Object> parentData = createDataContainerWithLookupJoinData(logDataEntry.parent, lookupJoins);

					parentData = LogServiceModuleInstance.FieldsConfig.createDataContainerWithoutFieldsToSkip(parentData, parentFieldsToSkip);
					parentData = LogServiceModuleInstance.FieldsConfig.createDataContainerWithReplacedSysdatePlaceholders(parentData, parentTimestampFieldsInLowerCase, currentDateTime, null);
					parentData = createDataContainerWithConvertedValuesLikeOpenSearchNeedsThem(parentData);

					// The id is derived after the skip step, so a key column that appears in the
					// skip set raises LOG_SERVICE_ES_FIELD_MISSING.
					String parentRecordId = createRecordId(keysConfig.parent.getIdColumnsAsList(), parentData);

					// A partial update merges the given fields into the stored document and does
					// not go through the attachments pipeline; if the document does not exist,
					// that bulk item fails.
					if (logDataEntry.partialUpdate) {
						UpdateRequest updateRequest = new UpdateRequest()
							.index(openSearchConfig.parent.index)
							.id(parentRecordId)
							.doc(parentData, XContentType.JSON)
						;
						bulkRequest.add(updateRequest);
					} else {
						// A full index request replaces the whole document under that id, and it
						// runs through the index's attachments pipeline.
						IndexRequest indexRequest = new IndexRequest()
							.index(openSearchConfig.parent.index)
							.id(parentRecordId)
							.source(parentData, XContentType.JSON);
						indexRequest.setPipeline(oss.getAttachmentsPipelineName(openSearchConfig.parent.index));
						bulkRequest.add(indexRequest);
					}
				}

				// Children are ignored without a child index even if the entry carries some, and
				// an entry may hold children without a parent.
				if (childProcessingEnabled && logDataEntry.childs != null) {
					for (Map<String, Object> childData : logDataEntry.childs) {
						childData = createDataContainerWithLookupJoinData(childData, lookupJoins);

						childData = LogServiceModuleInstance.FieldsConfig.createDataContainerWithoutFieldsToSkip(childData, childFieldsToSkip);
						childData = LogServiceModuleInstance.FieldsConfig.createDataContainerWithReplacedSysdatePlaceholders(childData, childTimestampFieldsInLowerCase, currentDateTime, null);
						childData = createDataContainerWithConvertedValuesLikeOpenSearchNeedsThem(childData);

						// The child id comes from the child key columns, so each child must carry
						// every child key field, including any parent key column that is part of
						// it.
						String childRecordId = createRecordId(keysConfig.child.getIdColumnsAsList(), childData);

						if (logDataEntry.partialUpdate) {
							UpdateRequest updateRequest = new UpdateRequest()
								.index(openSearchConfig.child.index)
								.id(childRecordId)
								.doc(childData, XContentType.JSON)
							;
							bulkRequest.add(updateRequest);
						} else {
							IndexRequest indexRequest = new IndexRequest()
								.index(openSearchConfig.child.index)
								.id(childRecordId)
								.source(childData, XContentType.JSON);
							indexRequest.setPipeline(oss.getAttachmentsPipelineName(openSearchConfig.child.index));
							bulkRequest.add(indexRequest);
						}
					}
				}
			}

			BulkResponse bulkResponse = osClient.bulk(bulkRequest, RequestOptions.DEFAULT);
			// Any failed item makes the call throw, but bulk requests are not atomic, so items
			// that did succeed stay written.
			if (bulkResponse.hasFailures()) {
				throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_LOGGING_FAILED,
					"Failed to bulk index the given log service data. OpenSearch error: ${error}",
					MapUtil.mapOf("error", bulkResponse.buildFailureMessage()));
			} else {
				LOG.fine("OpenSearch call done");
				// Both the parent and child notifications receive the same bulk response, which
				// holds the item results for both indexes.
				return new FutureTask<Exception>(new Callable<Exception>() {

					@Override
					public Exception call() {
						try {
							percolatorsManager.informClientsAboutReplicatedData(OpenSearchLogService.this.oss, openSearchConfig.parent.index, bulkResponse);

							if (childProcessingEnabled) {
								percolatorsManager.informClientsAboutReplicatedData(OpenSearchLogService.this.oss, openSearchConfig.child.index, bulkResponse);
							}
							return null;
						} catch (Exception ex) {
							LOG.log(Level.SEVERE, ex.getMessage(), ex);
							return ex;
						}
					}
				});
			}
		} catch (IOException  | OpenSearchException | OpenSearchRelatedException ex) {
			throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FAILURE,
				"Failed to log data in OpenSearch.", ex);
		}
	}

	/**
	 * Returns a new map in which date values are turned into the string form that oss produces for
	 * OpenSearch; all other values pass through unchanged.
	 */
	private Map<String, Object> createDataContainerWithConvertedValuesLikeOpenSearchNeedsThem(Map<String, Object> data) {
		Map<String, Object> result = new HashMap<>();

		for (Map.Entry<String, Object> stringObjectEntry : data.entrySet()) {
			String key = stringObjectEntry.getKey();
			Object value = stringObjectEntry.getValue();

			// java.sql.Date and Timestamp extend java.util.Date, so they have to be tested first
			// to reach their own formatForOpenSearch overloads; testing java.util.Date first would
			// catch both.
			if (value instanceof Date) {
				result.put(key, oss.formatForOpenSearch((Date) value));
			} else if (value instanceof Timestamp) {
				result.put(key, oss.formatForOpenSearch((Timestamp) value));
			} else if (value instanceof java.util.Date) {
				result.put(key, oss.formatForOpenSearch((java.util.Date) value));
			} else {
				result.put(key, value);
			}
		}

		return result;
	}

	/**
	 * Pushes the current field mapping to the indexes that already exist; an index that is still
	 * missing is created later by logData with the full mapping.
	 */
	public void updateOpenSearchIndexMappings(LogServiceModuleInstance logServiceModuleInstance) throws LogServiceSettingsException, OpenSearchRelatedException {
		LOG.info("updateOpenSearchIndexMappings logServiceModuleInstance=...");
		// A null module instance is ignored without an error.
		if (logServiceModuleInstance != null) {
			LogServiceModuleInstance.OpenSearchConfig openSearchSettings = logServiceModuleInstance.getOpenSearchConfig();
			LogServiceModuleInstance.FieldsConfig fieldsConfig = logServiceModuleInstance.getFieldsConfig();
			final boolean childProcessingEnabled = openSearchSettings.child != null;

			synchronized (PARENT_INDEX_LOCK) {
				// The existence check and the update run under the same lock that logData uses for
				// index preparation, so they cannot interleave with an index creation in this JVM.
				if (oss.existsIndex(openSearchSettings.parent.index)) {
					try {
						oss.updateIndexMapping(openSearchSettings.parent.index, fieldsAsOpenSearchMapping(
								this.oss,
								fieldsConfig.parent
						));
					} catch (Exception ex) {
						// Failures are logged and swallowed, so a failed parent update does not
						// stop the child update and the caller gets no exception for it.
						LOG.log(Level.SEVERE, "Failed to update the parent index mapping ("+openSearchSettings.parent.index+") of the log service module instance: "+logServiceModuleInstance, ex);
					}
				}
			}

			if (childProcessingEnabled) {
				synchronized (CHILD_INDEX_LOCK) {
					if (oss.existsIndex(openSearchSettings.child.index)) {
						try {
							oss.updateIndexMapping(openSearchSettings.child.index, fieldsAsOpenSearchMapping(
									this.oss,
									fieldsConfig.child
							));
						} catch (Exception ex) {
							LOG.log(Level.SEVERE, "Failed to update the child index mapping ("+openSearchSettings.child.index+") of the log service module instance: "+logServiceModuleInstance, ex);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns one page of parent documents matching a query and filters, optionally with each
	 * parent's children; nothing is written except the max_result_window setting of the parent
	 * index.
	 */
	@Override
	public LogData getLogData(LogServiceModule logServiceModule, LogServiceModuleInstance moduleInstance, String timeZoneId, Integer start, Integer limit, String parentQuery, String parentFilter, String parentSort, String childSort, boolean addChilds) throws LogServiceException {
		LOG.info("getLogData logServiceModule=..., moduleInstance=..., timeZoneId=" + timeZoneId + ", start=" + start + ", limit=" + limit + ", parentQuery=" + parentQuery + ", parentFilter=" + parentFilter + ", parentSort=" + parentSort + ", childSort=" + childSort + ", addChilds=" + addChilds);
		try {
			// Out-of-range paging values fall back to defaults instead of failing: a negative or
			// null start becomes 0, and a limit that is null, negative or above 10000 becomes 100,
			// so a limit of 20000 turns into 100.
			if (start == null || start < 0) {
				start = 0;
				LOG.finest("Not start parameter or out of range. Set start to " + start);
			}
			if (limit == null || limit < 0 || limit > 10000) {
				limit = 100;
				LOG.finest("Not limit parameter or out of range. Set limit to " + limit);
			}


			RestHighLevelClient osClient = this.oss.getClient();

			LogServiceModuleInstance.OpenSearchConfig openSearchConfig = moduleInstance.getOpenSearchConfig();
			LogServiceModuleInstance.KeysConfig keysConfig = moduleInstance.getKeysConfig();

			// Both settings are cast straight to Integer, so they must be set and hold integer
			// values.
			int maxResultWindowSize = (Integer) logServiceModule.getConfiguration().getSetting("es_data_view_limit").getValue();
			int maxDataCount = (Integer) logServiceModule.getConfiguration().getSetting("es_data_count_limit").getValue();

			try {
				// The parent index's max_result_window is set to the configured view limit on
				// every call; a failure here is only logged, and the search continues with
				// whatever window the index has.
				Settings settings = Settings.builder()
					.put("max_result_window", maxResultWindowSize)
					.build()
				;
				osClient.indices().putSettings(
					new UpdateSettingsRequest(openSearchConfig.parent.index).settings(settings),
					RequestOptions.DEFAULT
				);
			} catch (Exception e) {
				LOG.warning(e.getLocalizedMessage());
			}

			// Example: with a view limit of 10000, start 9950 and limit 100 give 10050, so the
			// request fails with from 9950 and to 10050.
			if (start + limit > maxResultWindowSize) {
				throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_QUERY_RANGE_LIMIT,
					"Requested range ${from} - ${to} is breaking the configured limit (${settingName}) of ${maxResultWindowSize}",
					MapUtil.mapOf(
						"from", start,
						"to", start + limit,
						"settingName", "es_data_view_limit",
						"maxResultWindowSize", maxResultWindowSize));
			}


			BpcIndexMapping parentIndexMapping = new BpcIndexMapping(
					oss.getMappingMetaData(openSearchConfig.parent.index)
			);
			// Without explicit sort instructions the parents are sorted newest-key-first by their
			// key columns in descending order, while children below use ascending order.
			List<SortBuilder> parentSortBuilders = createSortBuilders(
					parentSort,
					keysConfig.parent.getIdColumnsAsList(),
					"DESC",
					parentIndexMapping
			);

			List<SortBuilder> childSortBuilders = null;
			String parentKeyFieldForChildQuery = null;

			// The child sort and the query field are resolved once before the hit loop, then
			// reused for every parent on the page.
			if (addChilds) {
				boolean childProcessingEnabled = openSearchConfig.child != null;
				if (childProcessingEnabled) {
					BpcIndexMapping childIndexMapping = new BpcIndexMapping(
						oss.getMappingMetaData(openSearchConfig.child.index)
					);
					// The query field for the parent key comes from the child mapping's preferred
					// field for the first child key column, so the term query matches on a field
					// that suits id lookups.
					childSortBuilders = createSortBuilders(
							childSort,
							keysConfig.child.getIdColumnsAsList(),
							"ASC",
							childIndexMapping
					);

					// currently we have one parent key field
					parentKeyFieldForChildQuery = childIndexMapping.getPreferredQueryFieldForIDs(keysConfig.child.getIdColumnsAsList().get(0));
				}
			}

			// trackTotalHitsUpTo caps the exact total hit count at the configured data count
			// limit.
			SearchSourceBuilder ssb = new SearchSourceBuilder()
				.from(start)
				.size(limit)
				.trackTotalHitsUpTo(maxDataCount);

			// The parent index also holds percolator query documents, so they are filtered out
			// before the user query and the filters are combined into one bool filter query.
			QueryBuilder osQuery = new BpcQueryBuilder(openSearchConfig.parent.index)
					.addSkipPercolatorDocumentsQuery()
					.addStringBasedQuery(parentQuery)
					.addQueriesForFilters(parentFilter, parentIndexMapping, timeZoneId)
					.buildAsBoolFilterQuery();

			ssb.query(osQuery);


			for (SortBuilder parentSortBuilder : parentSortBuilders) {
				ssb.sort(parentSortBuilder);
			}
			SearchRequest searchRequest = new SearchRequest()
				.indices(openSearchConfig.parent.index)
				.source(ssb);

			LogData logData = new LogData();
			logData.entries = new ArrayList<>();

			// A single non-scrolling search is enough here, because start plus limit is already
			// held within the max result window.
			SearchResponse searchResponse = osClient.search(searchRequest, RequestOptions.DEFAULT);

			for (SearchHit hit : searchResponse.getHits().getHits()) {
				Map<String, Object> sourceAsMap = hit.getSourceAsMap();

				LogData.LogDataEntry logDataEntry = new LogData.LogDataEntry();

				// Entries read back are marked as full records, so passing them to logData would
				// index them whole rather than as partial updates.
				logDataEntry.partialUpdate = false;
				logDataEntry.parent = sourceAsMap;
				logDataEntry.childs = null;

				// Each returned parent triggers its own scroll search on the child index, so a
				// page of 100 parents means up to 100 extra child searches.
				if (addChilds) {
					boolean childProcessingEnabled = openSearchConfig.child != null;
					if (childProcessingEnabled) {
						// the raw key value, as the children hold it, not the parent's record id
						Object parentId = sourceAsMap.get(keysConfig.parent.getIdColumnsAsList().get(0));

						logDataEntry.childs = getAllChildDocumentsOfParent(openSearchConfig, parentKeyFieldForChildQuery, parentId, childSortBuilders);
					}
				}

				logData.entries.add(logDataEntry);
			}

			return logData;
		} catch (IOException | OpenSearchIndexNotFoundException | OpenSearchIndexMappingNotFoundException | OpenSearchException | OpenSearchRelatedException ex) {
			throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FAILURE,
				"Failed to get log data from OpenSearch.", ex);
		}
	}

	/**
	 * Loads one parent by its key value together with all of its children in ascending child key
	 * order.
	 */
	@Override
	public LogData getLogData(LogServiceModuleInstance moduleInstance, String parentId) throws LogServiceException {
		LOG.info("getLogData moduleInstance=..., parentId="+parentId);
		try {
			RestHighLevelClient osClient = this.oss.getClient();
			LogServiceModuleInstance.OpenSearchConfig openSearchConfig = moduleInstance.getOpenSearchConfig();
			LogServiceModuleInstance.KeysConfig keysConfig = moduleInstance.getKeysConfig();

			// The document id is rebuilt from the single key value the same way deleteData does,
			// so this lookup only fits a one-column parent key.
			String parentDocumentId = OpenSearchRecordID.create(List.of(parentId));
			Map<String, Object> parentDocument = fetchDocumentFromIndexById(osClient, openSearchConfig.parent.index, parentDocumentId);

			LogData.LogDataEntry logDataEntry = new LogData.LogDataEntry();
			logDataEntry.partialUpdate = false;
			logDataEntry.parent = parentDocument;
			logDataEntry.childs = null;

			boolean childProcessingEnabled = openSearchConfig.child != null;
			if (childProcessingEnabled) {
				BpcIndexMapping childIndexMapping = new BpcIndexMapping(
					oss.getMappingMetaData(openSearchConfig.child.index)
				);
				List<SortBuilder> childSortBuilders = createSortBuilders(
					null,
					keysConfig.child.getIdColumnsAsList(),
					"ASC",
					childIndexMapping
				);

				// currently we have one parent key field
				String parentKeyField = childIndexMapping.getPreferredQueryFieldForIDs(keysConfig.child.getIdColumnsAsList().get(0));
				// The raw parentId string is used as the term value for the child query, not the
				// parent's record id.
				logDataEntry.childs = getAllChildDocumentsOfParent(openSearchConfig, parentKeyField, parentId, childSortBuilders);
			}

			LogData logData = new LogData();
			logData.entries = new ArrayList<>();
			logData.entries.add(logDataEntry);

			return logData;
		} catch (IOException | OpenSearchIndexNotFoundException | OpenSearchIndexMappingNotFoundException | OpenSearchException | OpenSearchRelatedException ex) {
			throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FAILURE,
				"Failed to get log data from OpenSearch.", ex);
		}
	}

	/**
	 * Loads one parent and one of its children by their key values; without a child index null is
	 * returned.
	 */
	@Override
	public LogData getLogData(LogServiceModuleInstance moduleInstance, String parentId, String childId) throws LogServiceException {
		LOG.info("getLogData moduleInstance=..., parentId="+parentId+", childId="+childId);
		try {
			RestHighLevelClient osClient = this.oss.getClient();
			LogServiceModuleInstance.OpenSearchConfig openSearchConfig = moduleInstance.getOpenSearchConfig();

			boolean childProcessingEnabled = openSearchConfig.child != null;
			if (!childProcessingEnabled) {
				return null;
			} else {
				String parentDocumentId = OpenSearchRecordID.create(List.of(parentId));
				Map<String, Object> parentDocument = fetchDocumentFromIndexById(osClient, openSearchConfig.parent.index, parentDocumentId);

				// The child id is built from (parentId, childId), matching the ids that
				// deleteChildData builds.
				String childDocumentId = OpenSearchRecordID.create(List.of(parentId, childId));
				Map<String, Object> childDocument = fetchDocumentFromIndexById(osClient, openSearchConfig.child.index, childDocumentId);

				LogData.LogDataEntry logDataEntry = new LogData.LogDataEntry();
				// Unlike the other reads, this entry is marked as a partial update, so logData
				// would apply it as update requests rather than full replacements.
				logDataEntry.partialUpdate = true;
				logDataEntry.parent = parentDocument;
				logDataEntry.childs = new ArrayList<>();
				logDataEntry.childs.add(childDocument);

				LogData logData = new LogData();
				logData.entries = new ArrayList<>();
				logData.entries.add(logDataEntry);

				return logData;
			}
		} catch (IOException | OpenSearchException ex) {
			throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FAILURE,
				"Failed to get log data from OpenSearch.", ex);
		}
	}

	/**
	 * Fetches a single document by id with a GET request and returns its source as a map; the
	 * caller handles any IOException.
	 */
	private Map<String, Object> fetchDocumentFromIndexById(RestHighLevelClient osClient, String index, String documentId) throws IOException {
		LOG.info("fetchDocumentFromIndexById osClient=..., index=" + index + ", documentId=" + documentId);
		GetRequest getReq = new GetRequest().index(index).id(documentId);
		GetResponse response = osClient.get(getReq, RequestOptions.DEFAULT);
		return response.getSourceAsMap();
	}
}
