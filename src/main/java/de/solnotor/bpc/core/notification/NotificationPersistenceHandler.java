package de.solnotor.bpc.core.notification;

import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.BpcIndexCreateCallable;
import de.solnotor.bpc.api.opensearch.BpcIndexState;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.io.IOException;
import java.util.List;
import java.util.logging.Logger;

import org.opensearch.OpenSearchException;
import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.delete.DeleteResponse;
import org.opensearch.action.get.GetRequest;
import org.opensearch.action.get.GetResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.index.IndexResponse;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.core.rest.RestStatus;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.opensearch.search.sort.SortOrder;

/**
 * Class which persists the {@link Notification} objects and provides additional
 * services needed within the {@link Notification} service.
 */
public class NotificationPersistenceHandler {

  private static final Logger LOG =
      Logger.getLogger(NotificationPersistenceHandler.class.getName());

  /**
   * The name of the index alias for storage of the {@link Notification} objects
   */
  public static final String NOTIFICATION_INDEX_ALIAS_NAME = "bpc-notification";

  private final OpenSearchService oss;

  /**
   * Constructor
   *
   * @param oss The {@link OpenSearchService} to use
   */
  public NotificationPersistenceHandler(OpenSearchService oss) {
    this.oss = oss;
  }

  /**
   * Ensures that there is an index configured as managed index with the alias name '
   * {@value #NOTIFICATION_INDEX_ALIAS_NAME}'.
   *
   * @throws NotificationException If the index could not be prepared
   */
  public void createBpcNotificationIndexIfMissing() throws NotificationException {
    LOG.fine("createBpcNotificationIndexIfMissing");
    try {
      // The index is prepared through the returned state object, and the callable below only runs
      // when that state decides an index must be created. Settings and mappings then come from the
      // core bundle's managed index configuration, and the alias is attached.
      BpcIndexState bpcNotificationIndexState = oss.getIndexState(NOTIFICATION_INDEX_ALIAS_NAME);
      bpcNotificationIndexState.prepareUsing(new BpcIndexCreateCallable() {
        @Override
        public String createIndex(OpenSearchService oss) throws OpenSearchRelatedException,
            ServiceNotFoundException, ModuleNotFoundException {
          // The index settings and mappings are taken from the managed index configuration
          return oss.getManagedIndicesHandler()
              .createManagedIndex(NOTIFICATION_INDEX_ALIAS_NAME);
        }
      });
    } catch (Exception ex) {
      // Any failure, including runtime exceptions, is reported as a NotificationException with
      // NOTIFICATION_FAILED, and the original exception is kept as the cause.
      throw new NotificationException(CoreErrorCode.NOTIFICATION_FAILED, //
          "Failed to prepare the notification index '${index}'.", //
          MapUtil.mapOf("index", NOTIFICATION_INDEX_ALIAS_NAME), //
          ex);
    }
  }

  /**
   * Deletes the {@link Notification} identified by the specified notification ID.
   *
   * @param notificationId The unique identifier of the {@link Notification} to delete (required)
   * @throws NotificationNotFoundException If there is no notification with the specified ID
   * @throws OpenSearchRelatedException    If an error occurred while searching the index
   */
  public void deleteNotification(String notificationId) throws NotificationNotFoundException, //
      OpenSearchRelatedException {
    LOG.info("deleteNotification notificationId=" + notificationId);

    try {

      // Delete the document
      DeleteRequest deleteRequest = new DeleteRequest() //
          .index(NOTIFICATION_INDEX_ALIAS_NAME) //
          .id(notificationId);
      DeleteResponse response = oss.getClient().delete(deleteRequest, RequestOptions.DEFAULT);
      // A missing ID is reported through the response status and becomes
      // NotificationNotFoundException. Every other failure arrives as an exception and is handled
      // below.
      if (response == null || response.status() == RestStatus.NOT_FOUND) {
        throw new NotificationNotFoundException(notificationId);
      }

    } catch (IOException ex) {
      // Transport failures are wrapped, so callers only handle OpenSearchRelatedException.
      throw new OpenSearchRelatedException(ex);
    } catch (OpenSearchException ex) {
      // Errors reported by the server are wrapped in the same type as transport failures.
      throw new OpenSearchRelatedException(ex);
    }

  }

  /**
   * Loads the {@link Notification} identified by the specified notification ID.
   *
   * @param notificationId The unique identifier of the {@link Notification} to load (required)
   * @return The {@link Notification} object
   * @throws NotificationNotFoundException If there is no notification with the specified ID
   * @throws OpenSearchRelatedException    If an error occurred while searching the index
   */
  public Notification loadNotification(String notificationId) throws NotificationNotFoundException, //
      OpenSearchRelatedException {
    LOG.info("loadNotification notificationId=" + notificationId);

    try {

      // Get the document
      GetRequest getRequest = new GetRequest() //
          .index(NOTIFICATION_INDEX_ALIAS_NAME) //
          .id(notificationId);
      GetResponse response = oss.getClient().get(getRequest, RequestOptions.DEFAULT);
      // A missing document is not an error in the get API; isExists() is false and is turned into
      // NotificationNotFoundException here.
      if (response == null || !response.isExists()) {
        throw new NotificationNotFoundException(notificationId);
      }

      // Create the notifications object
      return createNotificationFromOpenSearchSource(response.getVersion(),
          response.getSourceAsString());

    } catch (IOException ex) {
      throw new OpenSearchRelatedException(ex);
    } catch (OpenSearchException ex) {
      throw new OpenSearchRelatedException(ex);
    }

  }

  /**
   * Saves a {@link Notification}.
   *
   * @param notification The {@link Notification} to save
   * @return The stored {@link Notification} object
   * @throws OpenSearchRelatedException If an error occurred while writing to the index
   */
  public Notification saveNotification(Notification notification)
      throws OpenSearchRelatedException {
    LOG.info("saveNotification notification=...");

    try {

      // The request carries the ID, so it overwrites any stored document with that ID as a whole.
      // IMMEDIATE refresh makes the document visible to loadNotifications as soon as this call
      // returns. Without it, a search right after saving could miss the change until the next
      // refresh.
      IndexRequest indexRequest = new IndexRequest() //
          .index(NOTIFICATION_INDEX_ALIAS_NAME) //
          .id(notification.getId()) //
          .source(JsonUtil.getInstance().convertPojoToJsonString(notification), XContentType.JSON) //
          .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
      IndexResponse response = oss.getClient().index(indexRequest, RequestOptions.DEFAULT);

      // Update the notification with the id (OpenSearch makes one when none was given) and the
      // version.
      return new Notification.Builder(notification) //
          .id(response.getId()) //
          .version(response.getVersion()) //
          .build();

    } catch (IOException ex) {
      throw new OpenSearchRelatedException(ex);
    } catch (OpenSearchException ex) {
      throw new OpenSearchRelatedException(ex);
    }

  }

  /**
   * Loads the {@link Notifications} object from the OpenSearch index for the specified parameters.
   *
   * @param start         The start off the pagination
   * @param limit         The limit (page size) to get for the pagination
   * @param userName      The name of the user to get all notifications for (optional)
   * @param roles         The list of roles where to find all notifications for (optional)
   * @param organisations The list of organisations where to find all notifications for (optional)
   * @return The {@link Notifications} object
   * @throws OpenSearchRelatedException If an error occurred while searching the index
   */
  public Notifications loadNotifications(Integer start, Integer limit, //
      String userName, List<Role> roles, List<Organisation> organisations)
      throws OpenSearchRelatedException {
    LOG.info("loadNotifications start=" + start + ", limit=" + limit + ", userName=" + userName
        + ", roles=" + roles + ", organisations=" + organisations);

    try {

      // Define the connection client and the search request
      RestHighLevelClient osClient = oss.getClient();
      // start and limit are unboxed here, so both must be non-null. Example: start=20, limit=10
      // returns the 21st to 30th matches, newest date first. version(true) is needed because
      // hit.getVersion() would otherwise not return the stored version.
      SearchRequest searchRequest = new SearchRequest() //
          .indices(NOTIFICATION_INDEX_ALIAS_NAME) //
          .source(new SearchSourceBuilder() //
              .from(start) //
              .size(limit) //
              .version(true) //
              .query(getQuery(userName, roles, organisations)) //
              .sort("date", SortOrder.DESC));

      // Query the index for all the notifications
      SearchResponse searchResponse = osClient.search(searchRequest, RequestOptions.DEFAULT);

      // Create the notifications object as container for the found notifications
      Notifications notifications = new Notifications(start, limit);
      // This is the number of all matching documents, not the page size. By default OpenSearch
      // counts it exactly only up to 10,000.
      notifications.setTotalCountFromSource(searchResponse.getHits().getTotalHits().value);
      for (SearchHit hit : searchResponse.getHits().getHits()) {
        String notificationId = hit.getId();
        try {

          // Create a notifications object from the results
          notifications.addData(
              createNotificationFromOpenSearchSource(hit.getVersion(), hit.getSourceAsString()));

        } catch (Exception ex) {
          // Don't fail the notifications GET operation - add the notification Id to the list of
          // notifications with errors
          LOG.warning(
              "Could not create a Notification object from a OpenSearch response hit. Please fix the notification with the ID '"
                  + notificationId + "' in the index '" + NOTIFICATION_INDEX_ALIAS_NAME + "'.");
          // Unparsable hits still count in the total, so a page can hold fewer notifications than
          // limit while the total stays unchanged.
          notifications.addAsIdWithError(notificationId);
        }
      }

      // Return the notifications
      return notifications;

    } catch (IOException ex) {
      throw new OpenSearchRelatedException(ex);
    } catch (OpenSearchException ex) {
      throw new OpenSearchRelatedException(ex);
    }

  }

  /**
   * Creates a OpenSearch {@link QueryBuilder} object from the specified parameters.
   *
   * @param userName      The name of the user to query the notifications index for (optional)
   * @param roles         The roles for which all assigned users should query the notifications
   *                      index for (optional)
   * @param organisations The organisations for which all assigned users should query the
   *                      notifications index for (optional)
   * @return The constructed {@link QueryBuilder} object
   */
  private QueryBuilder getQuery(String userName, List<Role> roles,
      List<Organisation> organisations) {
    // The query only adds should clauses, so a notification matches if any one of the recipient
    // groups matches. If userName is empty and both lists are null or empty, the query has no
    // clauses and matches every notification.
    BoolQueryBuilder qb = QueryBuilders.boolQuery();
    if (!StringUtil.isNullOrEmpty(userName)) {
      // Match the notifications directed to the user
      qb.should(QueryBuilders.boolQuery() //
          .must(QueryBuilders.termQuery("recipientsType", "user")) //
          .must(QueryBuilders.termQuery("recipients", userName)));
    }
    if (roles != null && !roles.isEmpty()) {
      BoolQueryBuilder oneOfTheRolesQuery = QueryBuilders.boolQuery();
      for (Role role : roles) {
        // Term queries are not analysed, so the role name is compared exactly with the stored
        // recipient value. Any one of the roles is enough.
        oneOfTheRolesQuery.should(QueryBuilders.termQuery("recipients", role.getName()));
      }
      qb.should(QueryBuilders.boolQuery() //
          .must(QueryBuilders.termQuery("recipientsType", "role")) //
          .must(oneOfTheRolesQuery));
    }
    if (organisations != null && !organisations.isEmpty()) {
      BoolQueryBuilder oneOfTheOrganisationsQuery = QueryBuilders.boolQuery();
      for (Organisation organisation : organisations) {
        // As for roles, organisation names are compared exactly and any one of them is enough.
        oneOfTheOrganisationsQuery.should(QueryBuilders.termQuery("recipients", organisation.getName()));
      }
      qb.should(QueryBuilders.boolQuery() //
          .must(QueryBuilders.termQuery("recipientsType", "organisation")) //
          .must(oneOfTheOrganisationsQuery));
    }
    return qb;
  }

  /**
   * Creates a {@link Notification} object from a OpenSearch source string.
   *
   * @param version        The document version in the OpenSearch index
   * @param sourceAsString The notification object as JSON string from the OpenSearch index
   * @return The created {@link Notification} object
   * @throws IOException If parsing of the source failed
   */
  private Notification createNotificationFromOpenSearchSource(long version, String sourceAsString)
      throws IOException {
    // Parsing errors are thrown as IOException. loadNotifications catches them per hit, while
    // loadNotification passes them on.
    NotificationData osData =
        JsonUtil.getInstance().convertJsonStringToPojo(sourceAsString, NotificationData.class);
    return new Notification.Builder(osData) //
        .version(version) //
        .build();
  }

}
