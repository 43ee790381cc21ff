/*
 * Stores, fetches, searches and deletes store items as JSON documents in OpenSearch, one index per
 * store, using the client and index metadata from the shared OpenSearchService.
 * createIndexIfMissing prepares an index through its BpcIndexState before the item calls use it.
 * Each item call sends one request and maps client failures to store exceptions: NOT_FOUND means
 * the store (index) is missing, I/O errors and other statuses become OpenSearchRelatedException.
 * The store id is used only in log lines and exception messages; the index name alone selects
 * where data lives. Searches combine the caller's query, filters and sorts with a read-restriction
 * query built from the user's session.
 */
package de.solnotor.bpc.core.storage;

import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexMappingNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.BpcIndexCreateCallable;
import de.solnotor.bpc.api.opensearch.BpcIndexState;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcDataFilter;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcDataSort;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcIndexMapping;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcQueryBuilder;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcSortBuilder;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.api.storage.StoreItem;
import de.solnotor.bpc.api.storage.StoreItems;
import de.solnotor.bpc.api.storage.exception.StoreIndexPreparationException;
import de.solnotor.bpc.api.storage.exception.StoreItemJsonException;
import de.solnotor.bpc.api.storage.exception.StoreItemNotFoundException;
import de.solnotor.bpc.api.storage.exception.StoreNotFoundException;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.opensearch.OpenSearchException;
import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.delete.DeleteResponse;
import org.opensearch.action.get.GetRequest;
import org.opensearch.action.get.GetResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.core.rest.RestStatus;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.opensearch.search.sort.SortBuilder;

class StoragePersistenceHandler {

  private static final Logger LOG = Logger.getLogger(StoragePersistenceHandler.class.getName());

  /**
   * Shared by every method as the source of the client, index state, mapping metadata and managed
   * index handler.
   */
  private final OpenSearchService oss;

  StoragePersistenceHandler(OpenSearchService oss) {
    this.oss = oss;
  }

  /**
   * Hands an index-creation callback to the index state's prepareUsing; when that callback is
   * invoked it creates the managed index, then calls the caller's hook, and returns the managed
   * index name to the state.
   */
  void createIndexIfMissing(String indexName, IfIndexWasMissingCallable ifIndexWasMissingCallable)
          throws StoreIndexPreparationException {
    LOG.info("createIndexIfMissing indexName=" + indexName);

    try {
      BpcIndexState indexState = oss.getIndexState(indexName);
      indexState.prepareUsing(new BpcIndexCreateCallable() {
        @Override
        public String createIndex(OpenSearchService aOss)
                throws OpenSearchRelatedException, ServiceNotFoundException, ModuleNotFoundException {
          String managedIndexName = aOss.getManagedIndicesHandler().createManagedIndex(indexName);
          // Runs only after createManagedIndex has returned, so the hook can work with the newly
          // created index.
          ifIndexWasMissingCallable.doSomethingWithTheMissingIndex(indexName);
          return managedIndexName;
        }
      });
    } catch (Exception ex) {
      // Catches every Exception, runtime ones included, so callers see a single type that carries
      // the index name.
      throw new StoreIndexPreparationException(indexName, ex);
    }
  }

  void saveStoreItem(String indexName, String storeId, StoreItem storeItem) throws StoreNotFoundException, StoreItemJsonException, OpenSearchRelatedException {
    LOG.info("saveStoreItem indexName=" + indexName + ", storeId=" + storeId + ", storeItem=...");

    // Declared outside the try so the BAD_REQUEST handler can log the JSON; it stays null if
    // asJsonString throws, and that exception propagates unchanged because it is not caught here.
    String content = null;

    try {
      String itemId = storeItem.getId();
      content = storeItem.asJsonString();
      // The item id becomes the document id, so saving an item whose id already exists replaces
      // that document. IMMEDIATE refresh makes the write visible to the next search, e.g. a
      // loadStoreItems call right after saving.
      IndexRequest indexRequest = new IndexRequest()
              .index(indexName)
              .id(itemId)
              .source(content, XContentType.JSON)
              .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
      oss.getClient().index(indexRequest, RequestOptions.DEFAULT);
    } catch (IOException ex) {
      throw new OpenSearchRelatedException(ex);
    } catch (OpenSearchException ex) {
      // A missing index is reported as a missing store.
      if (ex.status() == RestStatus.NOT_FOUND) {
        throw new StoreNotFoundException(storeId, indexName);
      }
      // The client reports a mapping error of the server as BAD_REQUEST.
      if (ex.status() == RestStatus.BAD_REQUEST) {
        LOG.warning(indexName + ": OpenSearch mapping mismatch while indexing the store item content: " + content);
        throw new OpenSearchRelatedException(ex);
      }

      // Any other status is logged with its stack trace and then wrapped like the I/O case.
      LOG.log(Level.SEVERE, "Unhandled exception in saveStoreItem(). " +
              "Please report the occurred RestStatus '" + ex.status() + "' to the BPC developers.", ex);

      throw new OpenSearchRelatedException(ex);
    }
  }

  StoreItem loadStoreItem(String indexName, String storeId, String itemId)
          throws StoreNotFoundException, StoreItemNotFoundException, OpenSearchRelatedException {
    LOG.info("loadStoreItem indexName=" + indexName + ", storeId=" + storeId + ", itemId=" + itemId);

    try {
      GetRequest getRequest = new GetRequest().index(indexName).id(itemId);
      GetResponse response = oss.getClient().get(getRequest, RequestOptions.DEFAULT);

      // An existing index without the document yields a response that reports isExists() as false,
      // so this means the item is missing; a missing index instead surfaces as an
      // OpenSearchException handled below.
      if (!response.isExists()) {
        throw new StoreItemNotFoundException(storeId, itemId, indexName);
      }

      // Rebuilds the item from the document id and its source fields.
      return StoreItemFactory.create(response.getId(), response.getSourceAsMap());
    } catch (IOException ex) {
      throw new OpenSearchRelatedException(ex);
    } catch (OpenSearchException ex) {
      if (ex.status() == RestStatus.NOT_FOUND) {
        throw new StoreNotFoundException(storeId, indexName);
      }

      LOG.log(Level.SEVERE, "Unhandled exception in loadStoreItem(). " +
              "Please report the occurred RestStatus '" + ex.status() + "' to the BPC developers.", ex);

      throw new OpenSearchRelatedException(ex);
    }
  }

  /**
   * Returns one page of matching items: start is the hit offset and limit the page size, so
   * start=20, limit=10 yields hits 21 to 30 plus the total count of all matches.
   */
  StoreItems loadStoreItems(String indexName, String storeId, Integer start, Integer limit, String query, List<BpcDataFilter> filters, List<BpcDataSort> sorts, String timeZoneId, UserSession userSession)
          throws OpenSearchRelatedException, StoreNotFoundException {
    LOG.info("loadStoreItems indexName=" + indexName + ", storeId=" + storeId + ", start=" + start + ", limit=" + limit + ", query=" + query + ", filters=" + filters + ", sorts=" + sorts + ", timeZoneId=" + timeZoneId + ", userSession=...");

    try {
      // Fetched first because both filter handling and sort building are resolved against the
      // field mapping; a missing mapping or index ends in StoreNotFoundException below.
      BpcIndexMapping indexMapping = new BpcIndexMapping(oss.getMappingMetaData(indexName));

      // Without trackTotalHitsUpTo(Integer.MAX_VALUE), OpenSearch would report only a lower bound
      // once matches exceed its default tracking limit, and the total set below would be wrong.
      SearchSourceBuilder ssb = new SearchSourceBuilder()
              .from(start)
              .size(limit)
              .version(true)//activate document version
              .trackTotalHitsUpTo(Integer.MAX_VALUE);//override the track_total_hits limit (changes the 'total' value to an exact value in response JSON)

      // Skips percolator documents and combines the free-text query, the filters (with the time
      // zone) and the session's read-restriction query into one bool query, so every hit must
      // satisfy the user's read rights as well as the search.
      QueryBuilder osQuery = new BpcQueryBuilder(indexName)
              .addSkipPercolatorDocumentsQuery()
              .addStringBasedQuery(query)
              .addQueriesForFilters(filters, indexMapping, timeZoneId)
              .addQueryBuilder(getQueryBuilderForSession(userSession))
              .buildAsBoolFilterQuery();

      ssb.query(osQuery);

      // Sorts are applied in list order, so earlier entries take precedence and later ones only
      // break ties.
      List<SortBuilder> sortBuilders = BpcSortBuilder.init(indexMapping).addSort(sorts).build();
      for (SortBuilder sortBuilder : sortBuilders) {
        ssb.sort(sortBuilder);
      }

      SearchRequest searchRequest = new SearchRequest().indices(indexName).source(ssb);

      SearchResponse searchResponse = oss.getClient().search(searchRequest, RequestOptions.DEFAULT);

      // The total is the count of all matches, not of returned hits: 57 matches with limit 10 give
      // total 57 and at most 10 items.
      StoreItems storeItems = new StoreItems(start, limit);
      storeItems.setTotal(searchResponse.getHits().getTotalHits().value);

      SearchHit[] searchHits = searchResponse.getHits().getHits();
      for (SearchHit hit : searchHits) {
        StoreItem storeItem = StoreItemFactory.create(hit.getId(), hit.getSourceAsMap());
        storeItems.add(storeItem);
      }

      return storeItems;
    } catch (OpenSearchIndexMappingNotFoundException | OpenSearchIndexNotFoundException ex) {
      throw new StoreNotFoundException(storeId, indexName);
    } catch (IOException ex) {
      throw new OpenSearchRelatedException(ex);
    } catch (OpenSearchException ex) {
      if (ex.status() == RestStatus.NOT_FOUND) {
        throw new StoreNotFoundException(storeId, indexName);
      }

      LOG.log(Level.SEVERE, "Unhandled exception in loadStoreItems(). " +
              "Please report the occurred RestStatus '" + ex.status() + "' to the BPC developers.", ex);

      throw new OpenSearchRelatedException(ex);
    }
  }

  /**
   * Removes one item by its document id; like saveStoreItem it does not check read restrictions.
   */
  void deleteStoreItem(String indexName, String storeId, String itemId) throws StoreNotFoundException, StoreItemNotFoundException, OpenSearchRelatedException {
    LOG.info("deleteStoreItem indexName=" + indexName + ", storeId=" + storeId + ", itemId=" + itemId);
    try {
      DeleteRequest deleteRequest = new DeleteRequest().index(indexName).id(itemId);
      DeleteResponse deleteResponse = oss.getClient().delete(deleteRequest, RequestOptions.DEFAULT);

      // A delete of an absent document in an existing index returns NOT_FOUND as a response status
      // rather than throwing, so it is mapped to a missing item here; a missing index arrives as
      // an exception instead.
      if (deleteResponse.status() == RestStatus.NOT_FOUND) {
        throw new StoreItemNotFoundException(storeId, itemId, indexName);
      }
    } catch (IOException ex) {
      throw new OpenSearchRelatedException(ex);
    } catch (OpenSearchException ex) {
      if (ex.status() == RestStatus.NOT_FOUND) {
        throw new StoreNotFoundException(storeId, indexName);
      }

      LOG.log(Level.SEVERE, "Unhandled exception in deleteStoreItem(). " +
              "Please report the occurred RestStatus '" + ex.status() + "' to the BPC developers.", ex);

      throw new OpenSearchRelatedException(ex);
    }
  }

  /**
   * Builds a bool query restricting the results to the store items readable by the session's user.
   * Users with the role "bpcadmin" match items restricted to their login name or items without a user restriction.
   * Other users match items restricted to their login name, one of their organisations, roles or rights.
   *
   * @param userSession User's session which contains login data.
   * @return Initialized {@code BoolQueryBuilder} with the should match queries.
   */
  private QueryBuilder getQueryBuilderForSession(UserSession userSession) {
    LOG.info("getQueryBuilderForSession userSession=...");

    BoolQueryBuilder sessionQuery = QueryBuilders.boolQuery();

    // bpcadmin users match items restricted to their own login name and items that have no
    // readRestriction.user at all, whatever organisation, role or right restrictions those items
    // carry.
    if (userSession.hasRole("bpcadmin")) {
      BoolQueryBuilder userQuery = QueryBuilders.boolQuery();
      userQuery.must(QueryBuilders.termQuery("readRestriction.user", userSession.getLoginName()));
      sessionQuery.should(userQuery);

      BoolQueryBuilder notExistingUserQuery = QueryBuilders.boolQuery();
      notExistingUserQuery.mustNot(QueryBuilders.existsQuery("readRestriction.user"));
      sessionQuery.should(notExistingUserQuery);
    } else {
      // Non-admin users get only should clauses; a bool query with only should clauses needs at
      // least one to match. An item therefore matches if its user equals the login name or it
      // names one of the user's organisations, roles or rights. Items with no read-restriction
      // fields match none of these clauses.
      BoolQueryBuilder userQuery = QueryBuilders.boolQuery();
      userQuery.must(QueryBuilders.termQuery("readRestriction.user", userSession.getLoginName()));
      sessionQuery.should(userQuery);

      List<Organisation> organisations = userSession.getOrganisations();
      // Empty lists are skipped because an empty bool query matches every document, which as a
      // should clause would make every item readable.
      if (!organisations.isEmpty()) {
        BoolQueryBuilder organisationsQuery = QueryBuilders.boolQuery();
        // Inner should clauses let any one of the user's organisation names satisfy this branch;
        // roles and rights below work the same way.
        for (Organisation organisation : organisations) {
          organisationsQuery.should(QueryBuilders.termQuery("readRestriction.organisations", organisation.getName()));
        }
        sessionQuery.should(organisationsQuery);
      }

      List<Role> roles = userSession.getRoles();
      if (!roles.isEmpty()) {
        BoolQueryBuilder rolesQuery = QueryBuilders.boolQuery();
        for (Role role : roles) {
          rolesQuery.should(QueryBuilders.termQuery("readRestriction.roles", role.getName()));
        }
        sessionQuery.should(rolesQuery);
      }

      List<Right> rights = userSession.getRights();
      if (!rights.isEmpty()) {
        BoolQueryBuilder rightsQuery = QueryBuilders.boolQuery();
        for (Right right : rights) {
          rightsQuery.should(QueryBuilders.termQuery("readRestriction.rights", right.getName()));
        }
        sessionQuery.should(rightsQuery);
      }
    }

    // Passed to addQueryBuilder in loadStoreItems, where it is combined with the other search
    // parts.
    return sessionQuery;
  }
}
