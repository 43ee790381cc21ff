/*
 * Wraps an OpenSearch RestHighLevelClient as the core search service of an OSGi bundle. The
 * constructors store the connection data, build the client and register three setting handlers
 * that feed the default creation settings, the dynamic templates and the index templates. Most
 * public methods fetch the client through getClient, which rebuilds it under a lock when its I/O
 * reactor has stopped. They then send one request and wrap IOException and OpenSearchException in
 * OpenSearchRelatedException. Index names follow the alias_timestamp pattern built by
 * newIndexNameForAlias and parsed by aliasFromBpcIndexName. Per-alias index states are cached
 * until shutdownService destroys them and closes the client.
 */
package de.solnotor.bpc.core.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.AbstractSettingUpdatedEventHandler;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.auditlog.UserAuditLog;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.OpenSearchIndexMappingNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.opensearch.BpcIndexInfo;
import de.solnotor.bpc.api.opensearch.BpcIndexState;
import de.solnotor.bpc.api.opensearch.IndexInfo;
import de.solnotor.bpc.api.opensearch.ManagedIndicesHandler;
import de.solnotor.bpc.api.service.ExtOpenSearchService;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.opensearch.BpcIndexInfoImpl;
import de.solnotor.bpc.core.opensearch.BpcIndexStateImpl;
import de.solnotor.bpc.core.opensearch.ManagedIndicesHandlerImpl;
import de.solnotor.bpc.util.BpcTrustStore;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.apache.http.nio.reactor.IOReactorStatus;
import org.apache.http.ssl.SSLContexts;
import org.jetbrains.annotations.NotNull;
import org.opensearch.OpenSearchException;
import org.opensearch.OpenSearchStatusException;
import org.opensearch.action.admin.cluster.health.ClusterHealthRequest;
import org.opensearch.action.admin.cluster.health.ClusterHealthResponse;
import org.opensearch.action.admin.indices.alias.Alias;
import org.opensearch.action.admin.indices.alias.IndicesAliasesRequest;
import org.opensearch.action.admin.indices.alias.get.GetAliasesRequest;
import org.opensearch.action.admin.indices.delete.DeleteIndexRequest;
import org.opensearch.action.admin.indices.flush.FlushRequest;
import org.opensearch.action.admin.indices.flush.FlushResponse;
import org.opensearch.action.admin.indices.open.OpenIndexRequest;
import org.opensearch.action.admin.indices.refresh.RefreshRequest;
import org.opensearch.action.admin.indices.refresh.RefreshResponse;
import org.opensearch.action.admin.indices.settings.get.GetSettingsRequest;
import org.opensearch.action.admin.indices.settings.get.GetSettingsResponse;
import org.opensearch.action.admin.indices.settings.put.UpdateSettingsRequest;
import org.opensearch.action.admin.indices.template.delete.DeleteIndexTemplateRequest;
import org.opensearch.action.ingest.DeletePipelineRequest;
import org.opensearch.action.ingest.GetPipelineRequest;
import org.opensearch.action.ingest.GetPipelineResponse;
import org.opensearch.action.ingest.PutPipelineRequest;
import org.opensearch.action.search.ClearScrollRequest;
import org.opensearch.action.search.ClearScrollResponse;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.support.master.AcknowledgedResponse;
import org.opensearch.client.GetAliasesResponse;
import org.opensearch.client.Request;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestClient;
import org.opensearch.client.RestClientBuilder;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.client.core.CountRequest;
import org.opensearch.client.core.CountResponse;
import org.opensearch.client.core.MainResponse;
import org.opensearch.client.indices.CloseIndexRequest;
import org.opensearch.client.indices.CreateIndexRequest;
import org.opensearch.client.indices.CreateIndexResponse;
import org.opensearch.client.indices.GetIndexRequest;
import org.opensearch.client.indices.GetIndexResponse;
import org.opensearch.client.indices.GetIndexTemplatesRequest;
import org.opensearch.client.indices.GetIndexTemplatesResponse;
import org.opensearch.client.indices.GetMappingsRequest;
import org.opensearch.client.indices.GetMappingsResponse;
import org.opensearch.client.indices.IndexTemplateMetadata;
import org.opensearch.client.indices.PutIndexTemplateRequest;
import org.opensearch.client.indices.PutMappingRequest;
import org.opensearch.client.tasks.GetTaskRequest;
import org.opensearch.client.tasks.GetTaskResponse;
import org.opensearch.client.tasks.TaskId;
import org.opensearch.client.tasks.TaskSubmissionResponse;
import org.opensearch.client.transport.NoNodeAvailableException;
import org.opensearch.cluster.health.ClusterHealthStatus;
import org.opensearch.cluster.metadata.AliasMetadata;
import org.opensearch.cluster.metadata.MappingMetadata;
import org.opensearch.common.settings.Settings;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.common.xcontent.XContentOpenSearchExtension;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.core.common.bytes.BytesReference;
import org.opensearch.core.rest.RestStatus;
import org.opensearch.core.xcontent.XContentBuilder;
import org.opensearch.discovery.MasterNotDiscoveredException;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.index.reindex.ReindexRequest;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.osgi.framework.BundleContext;

/**
 * Implements both service interfaces in one object, so the basic and extended operations share one
 * client, one set of connection data and one index-state cache.
 */
public class OpenSearchServiceImpl implements OpenSearchService, ExtOpenSearchService {

    private final static Logger LOG = Logger.getLogger(OpenSearchServiceImpl.class.getName());

    /**
     * Lifecycle phases: the constructor moves from Starting to Active and shutdownService moves
     * from ShuttingDown to ShutDown; getClient replaces a dead client only while the status is
     * Active.
     */
    public enum OpenSearchServiceStatus {
        Starting, Active, ShuttingDown, ShutDown
    }

    // member variables

    private BundleContext bundleContext;
    /**
     * Keeps the three setting handlers registered in the constructor, so shutdownService can
     * unregister them in one call.
     */
    private EventRegistration eventRegistration;
    /**
     * Checked by getClient to decide whether a stopped client may be rebuilt; written only by the
     * constructor and shutdownService.
     */
    private OpenSearchServiceStatus status;

    /**
     * Current high-level client. getClient replaces it when its I/O reactor is stopped, and
     * shutdownService sets it to null, so callers should fetch it through getClient for each
     * request rather than keep a reference.
     */
    private RestHighLevelClient _client;
    /**
     * Counts every call of the private createClient, including the first one from the constructor;
     * the increment sits in a finally block, so attempts that throw are counted too.
     */
    private long _clientRecreationsCnt = 0;
    /**
     * Version number reported by the cluster's info endpoint when a client was last built
     * successfully; it keeps its previous value when that call fails and is reset to null on
     * shutdown.
     */
    private String _version;

    /**
     * Connection data fixed at construction; every client built by createClient uses it, so a
     * rebuild in getClient reconnects to the same endpoint with the same credentials.
     */
    private String osHost;
    private int osPort;
    private String osScheme;
    private String osUsername;
    private String osPassword;

    private ManagedIndicesHandler managedIndicesHandler;

    /**
     * Filled lazily, one state per alias, by getIndexState; the check-then-put runs under
     * INDEX_STATES_LOCK so that one alias never gets two states.
     */
    private Map<String, BpcIndexState> indexStates;    // index states by index alias
    /**
     * Null until the indexCreationSettings handler or a caller sets it; the getter returns the
     * stored reference as it is.
     */
    private Map<String, Object> defaultIndexCreationSettings;
    /**
     * Raw list of dynamic templates; null until the indexDynamicTemplates handler or a caller sets
     * it.
     */
    private List defaultDynamicTemplates;

    // locking handles
    private static final Object INDEX_STATES_LOCK = new Object();
    /**
     * Both locks are static, so they are shared by every instance of this class: two service
     * instances serialize each other's client checks and index-state access.
     */
    private static final Object CLIENT_LOCK = new Object();

    // constructors

    private OpenSearchServiceImpl() {
    }

    /**
     * Reads host, port, scheme and credentials from system properties, with the defaults
     * localhost, 9200 and http; username and password default to null, which makes createClient
     * skip authentication.
     */
    public OpenSearchServiceImpl(BundleContext bundleContext, CoreBundleConfiguration conf) throws UnknownHostException, OpenSearchRelatedException {
        this(bundleContext,
                conf.getSystemPropertyValueAsString("de.solnotor.bpc.core.opensearch.host", "localhost"),
                conf.getSystemPropertyValueAsInt("de.solnotor.bpc.core.opensearch.port", 9200),
                conf.getSystemPropertyValueAsString("de.solnotor.bpc.core.opensearch.scheme", "http"),
                conf.getSystemPropertyValueAsString("de.solnotor.bpc.core.opensearch.username", null),
                conf.getSystemPropertyValueAsString("de.solnotor.bpc.core.opensearch.password", null));
    }

    /**
     * The status is set to Active in a finally block, so even when building the client or
     * registering a handler throws, the status reads Active while the exception propagates to the
     * caller. The index-templates handler sends requests through getClient, and the client is
     * created before the handlers are registered.
     */
    public OpenSearchServiceImpl(BundleContext bundleContext, String host, int port, String scheme, String username, String password) throws OpenSearchRelatedException {

        // The password appears only as an ellipsis in this log line; the other connection values
        // are logged in full.
        LOG.info("OpenSearchServiceImpl bundleContext=" + bundleContext +
                ", host=" + host + ", port=" + port +
                ", scheme=" + scheme + ", username=" + username + ", password=...");

        this.bundleContext = bundleContext;

        status = OpenSearchServiceStatus.Starting;

        try {

            this.osHost = host;
            this.osPort = port;
            this.osScheme = scheme;
            this.osUsername = username;
            this.osPassword = password;

            // The handler receives this service, so it can call back into it for index work; it is
            // built before the client exists.
            managedIndicesHandler = new ManagedIndicesHandlerImpl(bundleContext, this);

            // create a map to hold the index states
            indexStates = new ConcurrentHashMap<>();

            // Both defaults start as null and are filled only when the matching setting handler
            // runs or a setter is called.
            defaultIndexCreationSettings = null;

            defaultDynamicTemplates = null;

            // create the client to connect with OpenSearch
            _client = createClient();
            // Logs the client object itself; the cluster version, if the cluster answered, is
            // already stored in _version by createClient.
            LOG.info("Hi OpenSearch " + _client.toString());

            // register the required event handlers
            this.eventRegistration = new EventRegistration(bundleContext);

            // default index creation settings as a setting
            this.eventRegistration.forModuleUpdatedEvents(
                    "_core", "indexCreationSettings", new DefaultIndexCreationSettingsSettingUpdatedEventHandler());

            // default dynamic templates as a setting
            this.eventRegistration.forModuleUpdatedEvents(
                    "_core", "indexDynamicTemplates", new DefaultDynamicTemplatesSettingUpdatedEventHandler());

            // index templates as a setting
            this.eventRegistration.forModuleUpdatedEvents(
                    "_core", "indexTemplates", new IndexTemplatesSettingUpdatedEventHandler());
        } finally {

            // Reached on success and on failure alike, because it sits in the finally block.
            status = OpenSearchServiceStatus.Active;

        }

    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    // OpenSearchService

    @Override
    public void shutdownService() {

        LOG.info("shutdownService");

        // The status changes first, so a concurrent getClient stops replacing the client while it
        // is being closed; the outer finally ends in ShutDown even if one of the steps throws.
        status = OpenSearchServiceStatus.ShuttingDown;

        try {
            //stop all background services
            BpcServicesTracker.stopAll(this);

            //unregister all event handlers
            this.eventRegistration.unregisterAllEventHandler();

            //shutdown all dataset index states.
            synchronized (INDEX_STATES_LOCK) {
                // Each cached state is destroyed under the same lock that getIndexState uses, so
                // no new state can be added during the sweep; the map is then cleared, so a later
                // getIndexState call builds a fresh state.
                for (BpcIndexState indexState : indexStates.values()) {
                    indexState.destroy();
                }
                indexStates.clear();
            }

            // _client and _version are cleared in the finally block even when close fails, so
            // after shutdown getClient returns null rather than a closed client.
            if (_client != null) {
                try {
                    _client.close();
                } catch (IOException e) {
                    LOG.log(Level.WARNING, "Failed to close the OpenSearch client", e);
                } finally {
                    _client = null;
                    _version = null;
                }
            }
        } finally {
            status = OpenSearchServiceStatus.ShutDown;
        }

    }

    @Override
    public void setDefaultIndexCreationSettings(Map<String, Object> defaultIndexCreationSettings) {
        // Stores the caller's map reference without copying; later changes the caller makes to
        // that map are visible through getDefaultIndexCreationSettings.
        this.defaultIndexCreationSettings = defaultIndexCreationSettings;
    }

    @Override
    public Map<String, Object> getDefaultIndexCreationSettings() {
        return defaultIndexCreationSettings;
    }

    /**
     * Keeps the default index creation settings in step with the _core module setting named
     * indexCreationSettings.
     */
    private class DefaultIndexCreationSettingsSettingUpdatedEventHandler extends AbstractSettingUpdatedEventHandler {

        @Override
        public void processSetting(Setting indexCreationSettingsSetting) {

            LOG.info(this.getClass().getSimpleName() + ".processSetting indexCreationSettingsSetting=...");

            // The setting value, converted to a map, replaces the previous defaults outright;
            // nothing is merged.
            setDefaultIndexCreationSettings(indexCreationSettingsSetting.getSettingValue().asMap(null));

        }

    }

    @Override
    public void setDefaultDynamicTemplates(List defaultDynamicTemplates) {
        // Stores the caller's list reference without copying.
        this.defaultDynamicTemplates = defaultDynamicTemplates;
    }

    @Override
    public List getDefaultDynamicTemplates() {
        return defaultDynamicTemplates;
    }

    /**
     * Keeps the default dynamic templates in step with the _core module setting named
     * indexDynamicTemplates.
     */
    private class DefaultDynamicTemplatesSettingUpdatedEventHandler extends AbstractSettingUpdatedEventHandler {

        @Override
        public void processSetting(Setting dynamicTemplatesSetting) {

            LOG.info(this.getClass().getSimpleName() + ".processSetting dynamicTemplatesSetting=...");

            // The setting value, converted to a list, replaces the previous templates outright.
            setDefaultDynamicTemplates(dynamicTemplatesSetting.getSettingValue().asList(null));

        }

    }

    @Override
    public ManagedIndicesHandler getManagedIndicesHandler() {
        return this.managedIndicesHandler;
    }

    @Override
    public boolean hasIndexState(String indexAlias) {

        // Only the local cache is checked and nothing is created, so an alias that exists in
        // OpenSearch but was never requested through getIndexState reports false.
        LOG.info("hasIndexState indexAlias=" + indexAlias);

        synchronized (INDEX_STATES_LOCK) {

            return indexStates.get(indexAlias) != null;

        }

    }

    @Override
    public BpcIndexState getIndexState(String indexAlias) {

        LOG.info("getIndexState indexAlias=" + indexAlias);

        synchronized (INDEX_STATES_LOCK) {

            // The check and the insert happen under INDEX_STATES_LOCK, so two threads asking for
            // the same alias receive the same state object.
            BpcIndexState indexState = indexStates.get(indexAlias);

            if (indexState == null) {

                // On the first request for an alias, a new state bound to this service is built
                // and cached until shutdownService destroys it.
                indexState = new BpcIndexStateImpl(this, indexAlias);

                indexStates.put(indexAlias, indexState);

            }

            return indexState;

        }

    }

    @Override
    public RestHighLevelClient createClient(CreateClientCustomizerCallback clientCustomizer) {

        // Builds a new client on every call and never touches _client; the caller owns the result
        // and must close it.
        LOG.info("createClient clientCustomizer=" + clientCustomizer);

        // One host entry is built from the configured host, port and scheme, so every request from
        // this client goes to that node.
        RestClientBuilder restClientBuilder = RestClient.builder(
                new HttpHost(osHost, osPort, osScheme));

        //prepare authentication if necessary
        restClientBuilder.setHttpClientConfigCallback(new RestClientBuilder.HttpClientConfigCallback() {
            @Override
            public HttpAsyncClientBuilder customizeHttpClient(
                    HttpAsyncClientBuilder httpClientBuilder) {

                //no authentication when either the username or password is null
                if (osUsername != null && osPassword != null) {
                    // AuthScope.ANY applies the same basic credentials to any host, port and realm
                    // the client contacts.
                    CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                    credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(osUsername, osPassword));
                    httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
                }

                // The scheme check ignores case, so HTTPS also loads the truststore. If loading
                // fails, the error is only logged and the client is built without this SSL
                // context.
                if ("https".equalsIgnoreCase(osScheme)) {
                    //use the BPC truststore for https connections
                    try {
                        SSLContext sslContext = SSLContexts.custom()
                                .loadTrustMaterial(BpcTrustStore.getInstance().getTrustStore(bundleContext), null).build();
                        httpClientBuilder.setSSLContext(sslContext);
                    } catch (Exception ex) {
                        LOG.log(Level.SEVERE, "Failed to set the pax web related truststore to the OpenSearch client.", ex);
                    }
                }

                return httpClientBuilder;
            }
        });

        // custom client
        if (clientCustomizer != null) {
            // The customizer runs after the config callback has been set on the builder, so it may
            // replace that callback or add further options.
            clientCustomizer.customize(restClientBuilder);
        }

        return new RestHighLevelClient(restClientBuilder);

    }

    /**
     * Builds the default client with no customizer and asks the info endpoint once for the cluster
     * version. A failed info call is swallowed, so construction still succeeds while OpenSearch is
     * down, and _version keeps its previous value.
     */
    private RestHighLevelClient createClient() {

        LOG.info("createClient");

        try {
            RestHighLevelClient restHighLevelClient = createClient(null);

            // set version
            try {
                MainResponse infoResponse = restHighLevelClient.info(RequestOptions.DEFAULT);
                _version = infoResponse.getVersion().getNumber();
            } catch (Exception e) {
                // the version stays unknown when OpenSearch is not reachable
            }

            return restHighLevelClient;
        } finally {
            _clientRecreationsCnt++;
        }
    }

    /**
     * Walks through private fields by reflection: from RestClient through the field client to the
     * async HTTP client, through connmgr to its connection manager, and through ioReactor to the
     * reactor. Returns true only when the reactor is a DefaultConnectingIOReactor in SHUTTING_DOWN
     * or SHUT_DOWN. Any reflection failure, such as a missing field, is logged and treated as not
     * stopped, so getClient keeps the existing client.
     */
    private boolean isIOReactorStopped(RestHighLevelClient client) {

        LOG.fine("isIOReactorStopped client=" + client);

        try {

            RestClient lowLevelClient = client.getLowLevelClient();

            Field clientField = RestClient.class.getDeclaredField("client");
            clientField.setAccessible(true);
            Object clientFieldValue = clientField.get(lowLevelClient);

            Field connmgrField = clientFieldValue.getClass().getDeclaredField("connmgr");
            connmgrField.setAccessible(true);
            Object connmgrFieldValue = connmgrField.get(clientFieldValue);

            Field ioreactorField = connmgrFieldValue.getClass().getDeclaredField("ioReactor");
            ioreactorField.setAccessible(true);
            Object ioreactorFieldValue = ioreactorField.get(connmgrFieldValue);

            // Other reactor types and a null field value fall through to false, since instanceof
            // is false for null.
            if (ioreactorFieldValue instanceof DefaultConnectingIOReactor) {

                DefaultConnectingIOReactor ioreactor = (DefaultConnectingIOReactor) ioreactorFieldValue;

                IOReactorStatus ioReactorStatus = ioreactor.getStatus();

                if (ioReactorStatus == IOReactorStatus.SHUTTING_DOWN || ioReactorStatus == IOReactorStatus.SHUT_DOWN) {
                    return true;
                }

            }

        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Failed to check if the I/O reactor of the OpenSearch RestHighLevelClient is in status 'STOPPED'.", ex);
        }

        return false;

    }

    @Override
    public RestHighLevelClient getClient() {

        LOG.fine("getClient");

        // The check and the replacement run under CLIENT_LOCK, so concurrent callers never both
        // rebuild; in any status other than Active the current client, which may be null after
        // shutdown, is returned unchanged.
        synchronized (CLIENT_LOCK) {

            if (status == OpenSearchServiceStatus.Active && _client != null && isIOReactorStopped(_client)) {

                //create a new client when
                //1. the service is active
                //2. the current client exists
                //3. the client's I/O reactor has status "STOPPED"

                try {
                    // A failing close is only logged and the replacement still goes ahead.
                    _client.close();
                } catch (IOException e) {
                    LOG.log(Level.WARNING, "Failed to close the OpenSearch client", e);
                }
                // The new client also re-reads the cluster version and increments the recreation
                // counter.
                _client = createClient();

            }

            return _client;

        }

    }

    @Override
    public String getHost() {
        return osHost;
    }

    @Override
    public int getPort() {
        return osPort;
    }

    @Override
    public String getScheme() {
        return osScheme;
    }

    @Override
    public String getOpenSearchVersion() {
        return this._version;
    }

    /**
     * Return the credentials as passed to the constructor; when either is null, createClient adds
     * no credentials.
     */
    public String getEsUsername() {
        return osUsername;
    }

    public String getEsPassword() {
        return osPassword;
    }

    @Override
    public boolean existsIndex(String indexOrAliasName) throws OpenSearchRelatedException {

        LOG.info("existsIndex indexOrAliasName:" + indexOrAliasName);

        try {

            RestHighLevelClient client = getClient();

            // Aliases are checked before concrete indices, and the index request is sent only when
            // the alias check fails; a name matching either one returns true.
            if (client.indices().existsAlias(new GetAliasesRequest(indexOrAliasName), RequestOptions.DEFAULT)) {
                return true;
            }

            if (client.indices().exists(new GetIndexRequest(indexOrAliasName), RequestOptions.DEFAULT)) {
                return true;
            }

            return false;

        } catch (IOException e) {
            throw new OpenSearchRelatedException(e);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }

    }

    @Override
    public boolean createIndex(String indexName) throws OpenSearchRelatedException {

        LOG.info("createIndex name:" + indexName);

        try {

            // Returns false after a warning when the cluster answers without acknowledging the
            // creation; an already existing name comes back as an OpenSearchException and is
            // rethrown wrapped.
            CreateIndexResponse createIndexResponse = getClient().indices().create(new CreateIndexRequest(indexName), RequestOptions.DEFAULT);

            if (createIndexResponse.isAcknowledged()) {
                return true;
            }

            LOG.warning("Creation of index '" + indexName + "' has not been acknowledged.");

            return false;

        } catch (IOException e) {
            throw new OpenSearchRelatedException(e);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }

    }

    @Override
    public boolean createIndex(String indexName, Map<String, Object> settings) throws OpenSearchRelatedException {

        LOG.info("createIndex indexName:" + indexName + ", settings:" + settings);

        try {

            // Same as the one-argument form, but the given settings map is applied to the new
            // index.
            CreateIndexResponse createIndexResponse = getClient().indices().create(new CreateIndexRequest(indexName).settings(settings), RequestOptions.DEFAULT);

            if (createIndexResponse.isAcknowledged()) {
                return true;
            }

            LOG.warning("Creation of index '" + indexName + "' has not been acknowledged.");

            return false;

        } catch (IOException e) {
            throw new OpenSearchRelatedException(e);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }

    }

    @Override
    public String createIndex(String aliasName, Map<String, Object> settings, Map<String, Object> mappings) throws OpenSearchRelatedException {

        LOG.fine("createIndex aliasName:" + aliasName + ", settings:" + settings + ", mappings:" + mappings);

        // Requires a non-empty alias and delegates with a null index name, so the four-argument
        // form generates the index name from the alias and returns it.
        if (StringUtil.isNullOrEmpty(aliasName)) {
            throw new NullPointerException("An aliasName must be given.");
        }

        return createIndex(aliasName, null, settings, mappings);

    }

    @Override
    public String createIndex(String aliasName, String indexName, Map<String, Object> settings, Map<String, Object> mappings) throws OpenSearchRelatedException {

        LOG.info("createIndex aliasName:" + aliasName + ", indexName:" + indexName + ", settings:" + settings + ", mappings:" + mappings);

        // At least one of the alias and the index name must be non-empty, otherwise a
        // NullPointerException is thrown.
        if (StringUtil.isNullOrEmpty(aliasName) && StringUtil.isNullOrEmpty(indexName)) {
            throw new NullPointerException("An aliasName and/or indexName must be given.");
        }

        if (StringUtil.isNullOrEmpty(indexName)) {
            // A missing index name is generated from the alias; for example, alias orders with the
            // clock at 1234 ms gives orders_1234.
            indexName = newIndexNameForAlias(aliasName);
        }

        LOG.finest("created index name: " + indexName);

        CreateIndexRequest cir = new CreateIndexRequest(indexName);

        // The alias, settings and mappings are each added only when present, so an index created
        // with only a name gets no alias.
        if (!StringUtil.isNullOrEmpty(aliasName)) {
            LOG.finest("add alias: " + aliasName);
            cir.alias(new Alias(aliasName));
        }

        if (settings != null) {
            LOG.finest("add settings");
            cir.settings(settings);
        }

        if (mappings != null) {
            LOG.finest("add mapping " + mappings);
            cir.mapping(mappings);
        }

        LOG.fine("create Index: " + cir.toString());

        try {

            // Unlike the other createIndex forms, the acknowledgement flag is not checked here;
            // the index name is returned whenever the request does not throw.
            getClient().indices().create(cir, RequestOptions.DEFAULT);

            return indexName;

        } catch (IOException e) {
            throw new OpenSearchRelatedException(e);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }

    }

    @Override
    public Map<String, Object> getMapping(String indexName) {

        LOG.fine("getMapping indexName=" + indexName);

        try {

            // Returns the mapping as a map, or null on any failure, including a missing index, a
            // missing mapping or a connection error; each failure is logged as severe.
            return getMappingMetaData(indexName).sourceAsMap();

        } catch (Exception ex) {

            LOG.log(Level.SEVERE, "Failed to get the mapping of the index '" + indexName + "'.", ex);

            return null;

        }

    }

    @Override
    public MappingMetadata getMappingMetaData(String indexName) throws OpenSearchIndexMappingNotFoundException, OpenSearchIndexNotFoundException, OpenSearchRelatedException {

        try {

            // When the name matches several indices, for example an alias or a wildcard, the
            // response holds one entry per index.
            GetMappingsResponse response = getClient().indices().getMapping(new GetMappingsRequest().indices(indexName), RequestOptions.DEFAULT);

            Map<String, MappingMetadata> mappings = response.mappings();

            if (mappings == null || mappings.isEmpty()) {
                throw new OpenSearchIndexMappingNotFoundException(indexName);
            }

            // Only the first entry of the response map is returned, so for several matching
            // indices the choice depends on the map's order.
            return mappings.values().iterator().next();

        } catch (org.opensearch.OpenSearchStatusException ex) {

            // A 404 whose message contains index_not_found_exception becomes the index-not-found
            // exception; other status errors are wrapped. This clause comes before the broader
            // OpenSearchException clause because Java requires the subclass first.
            if (RestStatus.NOT_FOUND == ex.status() && ex.getMessage().contains("index_not_found_exception")) {
                //the index does not exist
                throw new OpenSearchIndexNotFoundException(indexName);
            }

            //unhandled exception
            throw new OpenSearchRelatedException(ex);

        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (IOException e) {
            throw new OpenSearchRelatedException(e);
        }

    }

    @Override
    public Map<String, Object> getSettings(String indexName) {

        LOG.fine("getSettings indexName=" + indexName);

        try {

            // The settings response is keyed by concrete index name, so passing an alias finds no
            // entry below and yields null.
            GetSettingsResponse response = getClient().indices().getSettings(new GetSettingsRequest().indices(indexName), RequestOptions.DEFAULT);

            if (response == null) {

                // TODO How to handle it, when the OpenSearch index does not exist!?
                return null;

            }

            // The function settings.getAsStructuredMap is not public but needed and
            // accessible by changing the accessibility of the method via reflection.
            Map<String, Settings> indexToSettings = response.getIndexToSettings();
            // A missing entry leaves settings null, and the reflective call then throws inside the
            // inner try, which also returns null.
            Settings settings = indexToSettings.get(indexName);
            try {
                // Gets a nested map of the settings.
                Method getAsStructuredMapMethod = settings.getClass().getDeclaredMethod("getAsStructuredMap");
                getAsStructuredMapMethod.setAccessible(true);
                Map<String, Object> structuredMap = (Map<String, Object>) getAsStructuredMapMethod.invoke(settings);
                // getAsStructuredMap nests the flat keys, for example index.number_of_shards=1
                // becomes {index={number_of_shards=1}}, and only the inner map
                // {number_of_shards=1} is returned.
                return ((Map<String, Object>) structuredMap.get("index"));
            } catch (Exception e) {

                return null;

            }

        } catch (OpenSearchException ex) {

            // A 404 and any other status error both return null; only the log level text differs.
            if (ex.status() == RestStatus.NOT_FOUND) {

                LOG.log(Level.SEVERE, "Failed to get the settings of the not existing index '" + indexName + "'.");

            } else {

                LOG.log(Level.SEVERE, "Unhandled exception in OpenSearchServiceImpl.getSettings(). Please report the occurred RestStatus '" + ex.status() + "' to the BPC developers.", ex);

            }

            return null;

        } catch (Exception ex) {

            LOG.log(Level.SEVERE, "Failed to get the settings of the index '" + indexName + "'.", ex);

            return null;

        }

    }

    @Override
    public Map<String, String> getFieldsTypeMapping(String index) {

        LOG.info("getFieldsTypeMapping index=" + index);

        Map<String, String> result = new HashMap<>();

        // A missing index or mapping makes getMapping return null, which leaves the result empty.
        Map<String, Object> map = getMapping(index);

        if (map != null) {

            LinkedHashMap<String, LinkedHashMap<String, String>> properties = (LinkedHashMap<String, LinkedHashMap<String, String>>) map.get("properties");

            if (properties != null) {

                // Only top-level entries under properties are inspected. For example, properties
                // {title={type=text}, meta={properties={...}}} yields {title=text}, because the
                // object field meta has no type key and is skipped.
                for (String key : properties.keySet()) {

                    LinkedHashMap<String, String> value = properties.get(key);

                    String columnType = value.get("type");

                    if (columnType != null) {        // TODO exclude_from_source => handling ?
                        LOG.info("OpenSearch fieldname:" + key + ", type:" + columnType);
                        result.put(key, columnType);
                    }

                }

            }

        }

        return result;

    }

    @Override
    public Set<String> getFieldNamesOfType(String index, String type) {

        LOG.info("getFieldNamesOfType index=" + index + ", type=" + type);

        Set<String> result = new HashSet<>();

        Map<String, String> fieldsTypeMapping = getFieldsTypeMapping(index);

        for (String fieldName : fieldsTypeMapping.keySet()) {

            String fieldType = fieldsTypeMapping.get(fieldName);

            // Types are compared ignoring case, so BINARY matches binary; a null type never
            // matches, which gives an empty set.
            if (fieldType.equalsIgnoreCase(type)) {
                result.add(fieldName);
            }

        }

        return result;

    }

    @Override
    public boolean copyIndexMapping(String sourceIndexName, String targetIndexName) throws OpenSearchRelatedException {

        LOG.fine("copyIndexMapping sourceIndexName:" + sourceIndexName + ", targetIndexName:" + targetIndexName);

        try {

            RestHighLevelClient client = getClient();

            // A source alias or pattern can return several mappings, one per matching index.
            GetMappingsResponse mappingsResponse = client.indices().getMapping(new GetMappingsRequest().indices(sourceIndexName), RequestOptions.DEFAULT);

            Map<String, MappingMetadata> mappingsByIndex = mappingsResponse.mappings();

            // Each mapping is applied to the target in turn, and the loop stops at the first
            // unacknowledged put; an empty response returns true without any change.
            for (MappingMetadata mappingMetaData : mappingsByIndex.values()) {

                PutMappingRequest pmr = new PutMappingRequest(targetIndexName);
                pmr.source(mappingMetaData.sourceAsMap());
                AcknowledgedResponse putMappingResponse = client.indices().putMapping(pmr, RequestOptions.DEFAULT);
                if (!putMappingResponse.isAcknowledged()) {
                    LOG.warning("Setting the source mapping to the target index '" + targetIndexName + "' has not been acknowledged.");
                    return false;
                }

            }

            return true;

        } catch (IOException e) {
            throw new OpenSearchRelatedException(e);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }

    }

    @Override
    public boolean hasDynamicTemplatesMapping(String indexName) {

        LOG.info("hasDynamicTemplatesMapping indexName=" + indexName);

        // A mapping that cannot be read arrives as null and gives false.
        return hasDynamicTemplatesMapping(getMapping(indexName));

    }

    @Override
    public boolean hasDynamicTemplatesMapping(Map<String, Object> mapping) {

        // True only when the mapping has a top-level dynamic_templates key.
        return mapping != null && mapping.containsKey("dynamic_templates");

    }

    @Override
    public boolean deleteIndex(String indexName, UserSession userSession) throws OpenSearchRelatedException {
        boolean deleted = deleteIndex(indexName);
        // The audit entry is written only for an acknowledged deletion, not when the index was
        // missing or the call returned false.
        if (deleted) {
            UserAuditLog.info(userSession, "OpenSearchIndexDeleted", "OpenSearch index '" + indexName + "' deleted.", indexName, null);
        }
        return deleted;
    }

    @Override
    public boolean deleteIndex(String indexName) throws OpenSearchRelatedException {

        LOG.info("deleteIndex indexName:" + indexName);

        try {

            // Returns true only for an acknowledged deletion.
            AcknowledgedResponse deleteIndexResponse = getClient().indices().delete(new DeleteIndexRequest(indexName), RequestOptions.DEFAULT);

            if (deleteIndexResponse.isAcknowledged()) {
                return true;
            }

            LOG.warning("Deletion of index '" + indexName + "' has not been acknowledged.");

            return false;

        } catch (IOException e) {
            throw new OpenSearchRelatedException(e);
        } catch (OpenSearchException ex) {

            // A 404 is logged at info level and returns false, so deleting a missing index is not
            // an error; other status errors are rethrown wrapped.
            if (ex.status() == RestStatus.NOT_FOUND) {

                LOG.log(Level.INFO, "The OpenSearch index '" + indexName + "' to delete does not exist.");

            } else {

                LOG.log(Level.SEVERE, "Unhandled exception in OpenSearchServiceImpl.deleteIndex(). Please report the occurred RestStatus '" + ex.status() + "' to the BPC developers.", ex);

                throw new OpenSearchRelatedException(ex);

            }

            return false;

        } catch (Throwable t) {

            // Catches any remaining Throwable, including runtime exceptions, logs it and returns
            // false. Exceptions thrown by the earlier catch clauses are not caught here, since the
            // clauses of one try do not guard each other.
            LOG.log(Level.SEVERE, "Could not delete the OpenSearch index '" + indexName + "'", t);

            return false;

        }

    }

    @Override
    public boolean closeIndex(String indexName) throws OpenSearchRelatedException {

        LOG.info("closeIndex indexName:" + indexName);

        try {

            // Returns false after a warning when the close is not acknowledged; transport and
            // server errors are rethrown wrapped.
            AcknowledgedResponse closeIndexResponse = getClient().indices().close(new CloseIndexRequest(indexName), RequestOptions.DEFAULT);

            if (closeIndexResponse.isAcknowledged()) {
                return true;
            }

            LOG.warning("Closing the index '" + indexName + "' has not been acknowledged");

            return false;

        } catch (IOException e) {
            throw new OpenSearchRelatedException(e);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }

    }

    @Override
    public boolean openIndex(String indexName) throws OpenSearchRelatedException {

        LOG.info("openIndex indexName:" + indexName);

        try {

            // Returns false after a warning when the open is not acknowledged; transport and
            // server errors are rethrown wrapped.
            AcknowledgedResponse openIndexResponse = getClient().indices().open(new OpenIndexRequest(indexName), RequestOptions.DEFAULT);

            if (openIndexResponse.isAcknowledged()) {
                return true;
            }

            LOG.warning("Opening the index '" + indexName + "' has not been acknowledged.");

            return false;

        } catch (IOException e) {
            throw new OpenSearchRelatedException(e);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }

    }

    @Override
    public String newIndexNameForAlias(String aliasName) {

        LOG.info("newIndexNameForAlias:" + aliasName);

        // The naming schema for bpc is: <alias_name>_<timestamp>
        return aliasName + "_" + new Date().getTime();

    }

    @Override
    public String aliasFromBpcIndexName(String indexName) {

        LOG.info("aliasFromBpcIndexName:" + indexName);

        // Null and empty input return null without matching.
        if (indexName != null && indexName.length() > 0) {

            // find the pattern: <aliasName>_<timestamp>
            Pattern pattern = Pattern.compile("^(.+)_\\d+$");
            // The greedy group takes everything up to the last underscore that is followed only by
            // digits: a_b_42 gives a_b and x_1_42 gives x_1. Names without a trailing _digits,
            // such as orders or orders_v2, give null.
            Matcher matcher = pattern.matcher(indexName);

            if (matcher.find()) {
                return matcher.group(1);
            }

        }

        return null;

    }

    @Override
    public long getCreationTimestampOfIndexName(String aliasName, String indexName) {

        LOG.fine("getCreationTimestampOfIndexName aliasName:" + aliasName + " indexName:" + indexName);

        // A null alias or index name returns -1.
        if (aliasName != null && indexName != null) {

            // find the pattern: <aliasName>_<timestamp>

            if (!indexName.startsWith(aliasName + "_")) {
                // A name that does not start with the alias plus an underscore returns -1, for
                // example alias orders with index logs_1234.
                return -1;
            }

            String creationTimestampString = indexName.substring(aliasName.length() + 1);        // +1 for _ delimiter

            try {
                // For example, (orders, orders_1234) gives 1234, while (orders, orders_eu_1234)
                // logs an error and returns -1 because eu_1234 is not a number.
                return Long.valueOf(creationTimestampString);
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Could not convert '" + creationTimestampString + "' to a long value.", ex);
            }

        }

        return -1;

    }

    @Override
    public boolean addAliasToIndex(String aliasName, String indexName) throws OpenSearchRelatedException {

        LOG.info("addAliasToIndex alias:" + aliasName + ", index:" + indexName);

        try {

            // One ADD action binds the alias to the index; the index keeps any aliases it already
            // has.
            IndicesAliasesRequest.AliasActions addAliasAction = new IndicesAliasesRequest.AliasActions(IndicesAliasesRequest.AliasActions.Type.ADD).index(indexName).alias(aliasName);
            IndicesAliasesRequest addAliasRequest = new IndicesAliasesRequest().addAliasAction(addAliasAction);

            AcknowledgedResponse indicesAliasesResponse = getClient().indices().updateAliases(addAliasRequest, RequestOptions.DEFAULT);

            if (indicesAliasesResponse.isAcknowledged()) {
                return true;
            }

            LOG.warning("Adding the alias '" + aliasName + "' to the index '" + indexName + "' has not been acknowledged");

            return false;

        } catch (IOException e) {
            throw new OpenSearchRelatedException(e);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }

    }

    @Override
    public boolean moveAlias(String sourceIndexName, String targetIndexName) throws OpenSearchRelatedException {

        LOG.info("moveAlias sourceIndexName:" + sourceIndexName + ", targetIndexName:" + targetIndexName);

        // The aliases are read before the try block, so a failure here propagates directly from
        // getAliasesForIndexName.
        Set<String> sourceIndexAliases = getAliasesForIndexName(sourceIndexName);

        LOG.fine("Source index aliases = " + sourceIndexAliases);

        try {

            // A source without aliases returns true without sending a request.
            if (sourceIndexAliases.isEmpty()) {
                return true;
            }

            IndicesAliasesRequest moveAliasRequest = new IndicesAliasesRequest();

            // Each alias gets an ADD on the target and a REMOVE on the source in the same request,
            // so the cluster applies the switch as one alias update and the alias is never left
            // pointing at no index or at both.
            for (String sourceIndexAlias : sourceIndexAliases) {

                IndicesAliasesRequest.AliasActions addAliasAction = new IndicesAliasesRequest.AliasActions(IndicesAliasesRequest.AliasActions.Type.ADD).index(targetIndexName).alias(sourceIndexAlias);
                IndicesAliasesRequest.AliasActions removeAliasAction = new IndicesAliasesRequest.AliasActions(IndicesAliasesRequest.AliasActions.Type.REMOVE).index(sourceIndexName).alias(sourceIndexAlias);
                moveAliasRequest.addAliasAction(addAliasAction);
                moveAliasRequest.addAliasAction(removeAliasAction);

            }

            AcknowledgedResponse indicesAliasesResponse = getClient().indices().updateAliases(moveAliasRequest, RequestOptions.DEFAULT);

            if (indicesAliasesResponse.isAcknowledged()) {
                return true;
            }

            LOG.warning("Alias modification has not been acknowledged. Source index:" + sourceIndexName + ", target index:" + targetIndexName);

            return false;

        } catch (IOException e) {
            throw new OpenSearchRelatedException(e);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }

    }

    @Override
    public boolean removeAlias(String indexName, String aliasName) throws OpenSearchRelatedException {

        LOG.info("removeAlias indexName:" + indexName + ", aliasName=" + aliasName);

        try {

            // One REMOVE action detaches only this alias from this index; an unacknowledged change
            // returns false after a warning.
            IndicesAliasesRequest.AliasActions removeAliasAction = new IndicesAliasesRequest.AliasActions(IndicesAliasesRequest.AliasActions.Type.REMOVE).index(indexName).alias(aliasName);
            IndicesAliasesRequest removeAliasRequest = new IndicesAliasesRequest().addAliasAction(removeAliasAction);

            AcknowledgedResponse indicesAliasesResponse = getClient().indices().updateAliases(removeAliasRequest, RequestOptions.DEFAULT);

            if (indicesAliasesResponse.isAcknowledged()) {
                return true;
            }

            LOG.warning("Alias modification has not been acknowledged. Index:" + indexName + ", alias:" + aliasName);

            return false;

        } catch (IOException e) {
            throw new OpenSearchRelatedException(e);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }

    }

    @NotNull
    @Override
    public Set<String> getAliasesOfAllIndices() throws OpenSearchRelatedException {

        LOG.fine("getAliasesOfAllIndices");

        try {

            // The * pattern asks for the aliases of all indices in a single request.
            GetAliasesResponse aliasesResponseOfAllIndices = getClient().indices().getAlias(new GetAliasesRequest().indices("*"), RequestOptions.DEFAULT);

            Set<String> result = new HashSet<>();

            Map<String, Set<AliasMetadata>> indexNamesWithAliases = aliasesResponseOfAllIndices.getAliases();

            // The aliases of all indices are merged into one set, so an alias shared by several
            // indices appears once, and indices without aliases add nothing.
            for (String indexName : indexNamesWithAliases.keySet()) {

                Set<AliasMetadata> aliasMetadata = indexNamesWithAliases.get(indexName);

                for (AliasMetadata aliasMetadatum : aliasMetadata) {
                    result.add(aliasMetadatum.alias());
                }

            }

            return result;

        } catch (IOException e) {
            throw new OpenSearchRelatedException(e);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }

    }

    @NotNull
    @Override
    public Set<String> getAliasesForIndexName(String indexName) throws OpenSearchRelatedException {

        LOG.info("getAliasesForIndexName indexName:" + indexName);

        try {

            Set<String> result = new HashSet<>();

            // The aliases of every index in the response are merged into one set.
            GetAliasesResponse getAliasesResponse = getClient().indices().getAlias(new GetAliasesRequest().indices(indexName), RequestOptions.DEFAULT);

            for (String aliasIndexName : getAliasesResponse.getAliases().keySet()) {

                Set<AliasMetadata> metaDatas = getAliasesResponse.getAliases().get(aliasIndexName);

                for (AliasMetadata metaData : metaDatas) {
                    result.add(metaData.alias());
                }

            }

            return result;

        } catch (IOException e) {
            throw new OpenSearchRelatedException(e);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }

    }

    @NotNull
    @Override
    public Set<String> getIndexNamesWithAlias(String aliasName) throws OpenSearchRelatedException {

        LOG.info("getIndexNamesWithAlias aliasName:" + aliasName);

        try {

            GetAliasesResponse getAliasesResponse = getClient().indices().getAlias(new GetAliasesRequest().aliases(aliasName), RequestOptions.DEFAULT);

            // The keys of the response are the indices that carry the alias; they are copied into
            // a new set, so the caller may modify it.
            return new HashSet<>(getAliasesResponse.getAliases().keySet());

        } catch (IOException e) {
            throw new OpenSearchRelatedException(e);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }

    }

    @NotNull
    @Override
    public String getBpcIndexNameForAlias(String indexAlias) throws OpenSearchRelatedException {

        LOG.info("getBpcIndexNameForAlias indexAlias:" + indexAlias);

        Set<String> indexNames = getIndexNamesWithAlias(indexAlias);

        // No index behind the name means it is an index rather than an alias, or it does not
        // exist; the alias is passed in a map under the key indexAlias together with the message.
        if (indexNames == null || indexNames.size() == 0) {
            throw new OpenSearchRelatedException(BpcErrorCode.OPENSEARCH_FAILED, "The OpenSearch alias '${indexAlias}' is probably an index and not just an alias for an index. Please fix this.", MapUtil.mapOf("indexAlias", indexAlias));
        }

        // Exactly one index is the expected case and is returned; more than one raises the
        // multiple-indices error below.
        if (indexNames.size() == 1) {
            return indexNames.iterator().next();
        }

        throw new OpenSearchRelatedException(BpcErrorCode.OPENSEARCH_FAILED, "The OpenSearch alias '${indexAlias}' has multiple indices assigned. Please fix this.", MapUtil.mapOf("indexAlias", indexAlias));

    }

    @NotNull
    @Override
    public List<String> getAllIndexNamesWithPrefix(String indexNamePrefix) throws OpenSearchRelatedException {

        LOG.info("getAllIndexNamesWithPrefix indexNamePrefix:" + indexNamePrefix);

        try {

            List<String> result = new ArrayList<>();

            // All indices are listed through the * pattern and filtered on the client side.
            GetIndexResponse response = getClient().indices().get(new GetIndexRequest("*"), RequestOptions.DEFAULT);

            String[] allIndexNames = response.getIndices();

            if (allIndexNames != null) {
                for (String indiceName : allIndexNames) {
                    // A plain prefix test; a null prefix returns every index, and a prefix such as
                    // orders also matches orders2_5.
                    if (indexNamePrefix == null || indiceName.startsWith(indexNamePrefix)) {
                        result.add(indiceName);
                    }
                }
            }

            return result;

        } catch (IOException e) {
            throw new OpenSearchRelatedException(e);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }

    }

    @NotNull
    @Override
    public List<String> getAllBpcIndexNamesWithAlias(String bpcAlias) throws OpenSearchRelatedException {

        LOG.info("getAllBpcIndexNamesWithAliasPrefix bpcAlias:" + bpcAlias);

        List<String> result = new ArrayList<>();

        // Prefix matching alone is too loose, so the results are narrowed by the alias parsed from
        // each name.
        List<String> indexNames = getAllIndexNamesWithPrefix(bpcAlias);

        for (String indexName : indexNames) {

            String extractedAliasFromIndexName = aliasFromBpcIndexName(indexName);

            // Keeps a name only when its parsed alias equals the argument exactly: for orders it
            // keeps orders_1234 but drops orders2_5 and orders_eu_1, whose alias is orders_eu; the
            // contains check skips duplicates.
            if (bpcAlias.equals(extractedAliasFromIndexName) && !result.contains(indexName)) {
                result.add(indexName);
            }

        }

        return result;

    }

    @Override
    public void refreshIndices(String... indexNames) throws OpenSearchRelatedException {

        LOG.info("refreshIndices indexNames:" + Arrays.toString(indexNames));

        try {

            RefreshResponse refreshResponse = getClient().indices().refresh(new RefreshRequest(indexNames), RequestOptions.DEFAULT);

            // The outcome is only logged; partial shard failures raise no exception, so callers
            // learn of them only from the log.
            LOG.info("Refresh request successful? " + (refreshResponse.getStatus() == RestStatus.OK) + ". " +
                    "Executed with " + refreshResponse.getSuccessfulShards() + " successful shards and " +
                    refreshResponse.getFailedShards() + " failed shards.");

        } catch (IOException e) {
            throw new OpenSearchRelatedException(e);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }

    }

    @Override
    public void flushIndices(String... indexNames) throws OpenSearchRelatedException {

        LOG.info("flushIndices indexNames:" + Arrays.toString(indexNames));

        try {

            // waitIfOngoing(true) makes the flush wait for a flush already running on a shard
            // instead of returning an error.
            FlushRequest flushRequest = new FlushRequest(indexNames).waitIfOngoing(true);
            FlushResponse flushResponse = getClient().indices().flush(flushRequest, RequestOptions.DEFAULT);

            LOG.info("Flush request successful? " + (flushResponse.getStatus() == RestStatus.OK) + ". " +
                    "Executed with " + flushResponse.getSuccessfulShards() + " successful shards and " +
                    flushResponse.getFailedShards() + " failed shards.");

        } catch (IOException e) {
            throw new OpenSearchRelatedException(e);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }

    }

    @Override
    public void reindex(String sourceIndexName, String targetIndexName, QueryBuilder filterQuery) throws OpenSearchRelatedException {

        LOG.info("reindex sourceIndexName:" + sourceIndexName + ", targetIndexName:" + targetIndexName + ", filterQuery:" + filterQuery);

        try {

            // setRefresh(true) refreshes the target when the copy ends, so the copied documents
            // are searchable right after this method returns.
            ReindexRequest request = new ReindexRequest()
                    .setSourceIndices(sourceIndexName)
                    .setDestIndex(targetIndexName)
                    .setRefresh(true)
                    .setSourceQuery(filterQuery);

            //start reindexing
            TaskSubmissionResponse reindexTaskSubmissionResponse = getClient().submitReindexTask(request, RequestOptions.DEFAULT);

            //retrieve the current task id
            TaskId reindexTaskId = new TaskId(reindexTaskSubmissionResponse.getTask());

            //poll the task status until the reindexing has completed
            waitForTaskCompletionByPollingStatus(reindexTaskId, 3000);

        } catch (IOException e) {
            throw new OpenSearchRelatedException(e);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (RuntimeException ex) {
            throw new OpenSearchRelatedException(ex);
        }

    }

    @Override
    public void waitForTaskCompletionByPollingStatus(TaskId taskId, long pollTimeInMillis) throws OpenSearchRelatedException {

        LOG.info("waitForTaskCompletionByPollingStatus taskId=" + taskId + ", pollTimeInMillis=" + pollTimeInMillis);

        try {

            // There is no upper time limit: the loop ends only when the task reports completed or
            // the lookup returns an empty Optional.
            Optional<GetTaskResponse> getTaskResponse;

            do {

                // The sleep comes before each status check; with 3000 ms and a task that finishes
                // after 7 s, checks happen at about 3, 6 and 9 s.
                threadSleepAndIgnoreInterruptions(pollTimeInMillis);

                // The task id is split into node id and numeric id, as the get-task request
                // expects.
                GetTaskRequest getTaskRequest = new GetTaskRequest(taskId.getNodeId(), taskId.getId());
                getTaskResponse = getClient().tasks().get(getTaskRequest, RequestOptions.DEFAULT);

            } while (getTaskResponse.isPresent() && !getTaskResponse.get().isCompleted());

        } catch (IOException e) {
            throw new OpenSearchRelatedException(e);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (RuntimeException ex) {
            throw new OpenSearchRelatedException(ex);
        }

    }

    /**
     * The interrupt is logged and then dropped, so the sleep ends early and the polling loop goes
     * on with its next status check.
     */
    private void threadSleepAndIgnoreInterruptions(long millis) {

        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            //ignore it
            LOG.log(Level.WARNING, "Ignored thread sleep interruption.", e);
        }

    }

    @Override
    public Map<String, Object> getMetaDataValues(String indexName) {

        LOG.info("getMetaDataValues indexName:" + indexName);

        // Returns the _meta object of the mapping, or null when the mapping cannot be read or has
        // no _meta.
        Map<String, Object> mappingsMap = getMapping(indexName);

        if (mappingsMap != null) {
            // The map comes straight from the parsed mapping, so setMetaDataValue and
            // removeMetaDataValue modify it and send it back.
            return (Map<String, Object>) mappingsMap.get("_meta");
        }

        return null;

    }

    @Override
    public boolean setMetaDataValues(String indexName, Map<String, Object> values) throws OpenSearchRelatedException {

        LOG.info("setMetaDataValues indexName=" + indexName + ", values=" + values);

        try {

            Map<String, Object> mappings = new HashMap<>();
            // The mapping update contains only _meta, so other mapping parts are left out of the
            // request.
            mappings.put("_meta", values);
            // The map is serialized to JSON text first and sent with the JSON content type.
            String mappingsAsJsonString = JsonUtil.getInstance().convertPojoToJsonString(mappings);

            LOG.info("mappingsAsJsonString = " + mappingsAsJsonString);

            PutMappingRequest request = new PutMappingRequest(indexName).source(mappingsAsJsonString, XContentType.JSON);
            AcknowledgedResponse putMappingResponse = getClient().indices().putMapping(request, RequestOptions.DEFAULT);

            if (putMappingResponse.isAcknowledged()) {
                return true;
            }

            LOG.warning("Mapping update on index '" + indexName + "' has not been acknowledged.");

            return false;

        } catch (IOException e) {
            throw new OpenSearchRelatedException(e);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }

    }

    @Override
    public Object getMetaDataValue(String indexName, String propertyName) {

        LOG.info("getMetaDataValue indexName=" + indexName + ", propertyName=" + propertyName);

        // A missing _meta or an unreadable mapping gives null, as does a missing key.
        Map<String, Object> props = getMetaDataValues(indexName);

        if (props != null) {
            return props.get(propertyName);
        }

        return null;

    }

    @Override
    public boolean setMetaDataValue(String indexName, String propertyName, Object propertyValue) throws OpenSearchRelatedException {

        LOG.info("setMetaDataValue indexName=" + indexName + ", propertyName=" + propertyName + ", propertyValue=" + propertyValue);

        // The full _meta is read first and the complete map is sent back, so the other keys are
        // kept in the request.
        Map<String, Object> props = getMetaDataValues(indexName);

        if (props == null) {
            // An index without _meta starts from an empty map; for example, setting
            // model_version=2 sends {_meta={model_version=2}}.
            props = new HashMap<>();
        }

        props.put(propertyName, propertyValue);

        return setMetaDataValues(indexName, props);

    }

    @Override
    public boolean removeMetaDataValue(String indexName, String propertyName) throws OpenSearchRelatedException {

        LOG.info("removeMetaDataValue indexName=" + indexName + ", propertyName=" + propertyName);

        Map<String, Object> props = getMetaDataValues(indexName);

        // With no _meta the key counts as already absent and true is returned without a request.
        if (props == null) {
            return true;
        }

        // The remaining keys are written back even when the key was not present.
        props.remove(propertyName);

        return setMetaDataValues(indexName, props);

    }

    @Override
    public int getModelVersion(String indexName) {

        LOG.info("getModelVersion indexName:" + indexName);

        Object modelVersionObject = getMetaDataValue(indexName, "model_version");

        // Falls back to 1 when the value is missing, the mapping cannot be read, or the stored
        // value is not an Integer, for example the string "2".
        if (modelVersionObject instanceof Integer) {
            LOG.info("Found the model version '" + modelVersionObject + "' in [" + indexName + "]");
            return (Integer) modelVersionObject;
        }

        LOG.info("Did not find the model version in [" + indexName + "]. Using 1 as the version");

        return 1;

    }

    @Override
    public boolean setModelVersion(String indexName, int modelVersion) throws OpenSearchRelatedException {

        LOG.info("setModelVersion indexName:" + indexName + ", modelVersion:" + modelVersion);

        // Stored under the _meta key model_version, which getModelVersion reads back.
        return setMetaDataValue(indexName, "model_version", modelVersion);

    }

    @NotNull
    @Override
    public Set<String> getTemplateNames() throws OpenSearchRelatedException {

        LOG.info("getTemplateNames");

        Set<String> result = new HashSet<>();

        try {
            // Lists the index templates matching the * pattern in one request.
            GetIndexTemplatesResponse getIndexTemplatesResponse = getClient().indices().getIndexTemplate(new GetIndexTemplatesRequest("*"), RequestOptions.DEFAULT);
            List<IndexTemplateMetadata> indexTemplates = getIndexTemplatesResponse.getIndexTemplates();
            for (IndexTemplateMetadata indexTemplate : indexTemplates) {
                result.add(indexTemplate.name());
            }
        } catch (IOException e) {
            throw new OpenSearchRelatedException(e);
        } catch (OpenSearchException ex) {

            // A 404 is treated as an empty result; any other status error is rethrown wrapped.
            if (ex.status() != RestStatus.NOT_FOUND) {
                throw new OpenSearchRelatedException(ex);
            }

        }

        return result;

    }

    @NotNull
    @Override
    public Set<String> getTemplateNamesWithPrefix(String prefix) throws OpenSearchRelatedException {

        LOG.info("getTemplateNamesWithPrefix prefix=" + prefix);

        Set<String> result = new HashSet<>();

        for (String templateName : getTemplateNames()) {
            // For example, the prefix bpc: keeps bpc:orders and drops orders.
            if (templateName.startsWith(prefix)) {
                result.add(templateName);
            }
        }

        return result;

    }

    @Override
    public boolean deleteTemplate(String templateName) throws OpenSearchRelatedException {

        LOG.info("deleteTemplate templateName=" + templateName);

        try {

            // Returns false after a warning when the deletion is not acknowledged.
            AcknowledgedResponse deleteIndexTemplateResponse = getClient().indices().deleteTemplate(new DeleteIndexTemplateRequest(templateName), RequestOptions.DEFAULT);

            if (deleteIndexTemplateResponse.isAcknowledged()) {
                return true;
            }

            LOG.warning("Deletion of the index template '" + templateName + "' has not been acknowledged.");

            return false;

        } catch (IOException e) {
            throw new OpenSearchRelatedException(e);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }

    }

    @Override
    public boolean createTemplate(String templateName, Map<String, Object> templateValue) throws OpenSearchRelatedException {

        LOG.info("createTemplate templateName=" + templateName + ", templateValue=...");

        try {

            // The template map is sent as the whole template body, so it replaces a stored
            // template of the same name.
            AcknowledgedResponse putIndexTemplateResponse = getClient().indices().putTemplate(new PutIndexTemplateRequest(templateName).source(templateValue), RequestOptions.DEFAULT);

            if (putIndexTemplateResponse.isAcknowledged()) {
                return true;
            }

            LOG.warning("Creation of the template '" + templateName + "' has not been acknowledged.");

            return false;

        } catch (IOException e) {
            throw new OpenSearchRelatedException(e);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }

    }

    @Override
    public boolean updateIndexSettings(String indexName, Settings.Builder settingsBuilder) throws OpenSearchRelatedException {

        LOG.info("updateIndexSettings indexName=" + indexName + ", settingsBuilder=" + settingsBuilder);

        try {

            // Only the settings in the builder are sent; other settings of the index stay as they
            // are.
            AcknowledgedResponse updateSettingsResponse = getClient().indices().putSettings(new UpdateSettingsRequest(indexName).settings(settingsBuilder), RequestOptions.DEFAULT);

            if (updateSettingsResponse.isAcknowledged()) {
                return true;
            }

            LOG.warning("Updating the settings of the index '" + indexName + "' has not been acknowledged.");

            return false;

        } catch (IOException e) {
            throw new OpenSearchRelatedException(e);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }

    }

    @Override
    public boolean updateIndexMapping(String indexName, Map<String, Object> mapping) throws OpenSearchRelatedException {

        LOG.info("updateIndexMapping indexName=" + indexName + ", mapping=...");

        try {

            // The mapping map is sent as the request body for the index.
            PutMappingRequest putMappingRequest = new PutMappingRequest(indexName).source(mapping);
            AcknowledgedResponse updateMappingsResponse = getClient().indices().putMapping(putMappingRequest, RequestOptions.DEFAULT);

            if (updateMappingsResponse.isAcknowledged()) {
                return true;
            }

            LOG.warning("Updating the mappings of the index '" + indexName + "' has not been acknowledged.");

            return false;

        } catch (IOException e) {
            throw new OpenSearchRelatedException(e);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }

    }

    private static String getWaitTime(long startTime, long maxRetryTimeMillis) {
        // Whole seconds by integer division: a start 5500 ms ago with a 30000 ms limit gives (5 /
        // 30 seconds).
        return "(" + ((System.currentTimeMillis() - startTime) / 1000 + " / " + (maxRetryTimeMillis / 1000) + " seconds)");
    }

    @Override
    public boolean waitForOpenSearch(int waitMaxSeconds, String[] indices) throws InterruptedException {

        LOG.info("waitForOpenSearch waitMaxSeconds:" + waitMaxSeconds + ", indices:" + (indices == null ? null : Arrays.toString(indices)));

        // Polls cluster health until it answers without timing out or until waitMaxSeconds have
        // passed, sleeping 2000 ms after each failed attempt. For 30 s, between roughly ten and
        // fifteen attempts fit, each taking up to 1 s plus the sleep. Returns false at the
        // deadline, and InterruptedException from a sleep propagates to the caller.
        long retryMillis = 2000;
        long maxRetryTimeMillis = waitMaxSeconds * 1000;
        long startTimeMillis = System.currentTimeMillis();

        while (System.currentTimeMillis() < (startTimeMillis + maxRetryTimeMillis)) {

            try {

                ClusterHealthRequest request;

                if (indices == null) {
                    // Without indices it waits for at least RED, which any cluster that answers
                    // meets, so this mainly tests reachability.
                    request = new ClusterHealthRequest().waitForStatus(ClusterHealthStatus.RED).timeout(TimeValue.timeValueMillis(1000));
                } else {
                    // With indices, the named indices must reach at least YELLOW within 1 s.
                    request = new ClusterHealthRequest(indices).waitForStatus(ClusterHealthStatus.YELLOW).timeout(TimeValue.timeValueMillis(1000));
                }

                ClusterHealthResponse clusterHealthResponse = getClient().cluster().health(request, RequestOptions.DEFAULT);

                // A timeout means the cluster answered but the status was not reached within 1 s;
                // the loop still retries.
                if (clusterHealthResponse.isTimedOut()) {
                    LOG.warning("OpenSearch cannot be reached. Did get a " +
                            "timeout. " + getWaitTime(startTimeMillis, maxRetryTimeMillis));
                    Thread.sleep(retryMillis);
                } else {
                    LOG.info("OpenSearch is available!");
                    return true;
                }

            } catch (NoNodeAvailableException ex) {

                // All three failure kinds are handled the same way apart from the log text and
                // level: log, sleep for retryMillis and try again.
                LOG.warning("OpenSearch cannot be reached (host=" + osHost + ", port=" + osPort + ", scheme=" + osScheme + "). " +
                        "Still no started? " + getWaitTime(startTimeMillis, maxRetryTimeMillis));
                Thread.sleep(retryMillis);

            } catch (MasterNotDiscoveredException ex) {

                LOG.warning("OpenSearch cannot be reached (host=" + osHost + ", port=" + osPort + ", scheme=" + osScheme + "). " +
                        "But we are very close. " + getWaitTime(startTimeMillis, maxRetryTimeMillis));
                Thread.sleep(retryMillis);

            } catch (Exception ex) {

                LOG.log(Level.SEVERE, "OpenSearch cannot be reached (host=" + osHost + ", port=" + osPort + ", scheme=" + osScheme + "). " +
                        "Unhandled exception received. " + getWaitTime(startTimeMillis, maxRetryTimeMillis), ex);
                Thread.sleep(retryMillis);

            }

        }

        return false;

    }

    @Override
    public String toString() {
        // Shows the client, which is null after shutdown.
        return "OpenSearchServiceImpl{" +
                "client=" + _client +
                '}';
    }

    @Override
    public void prepareManagedIndices(Map<String, Object> managedIndicesConfigMap) throws OpenSearchRelatedException {

        LOG.fine("prepareManagedIndices managedIndicesConfigMap=" + managedIndicesConfigMap);

        try {

            //wait max for 30 seconds because OpenSearch is not always available..
            waitForOpenSearch(30, null);

            // The boolean result of the wait is not checked, so the handler runs even when
            // OpenSearch never answered within 30 s.
            this.managedIndicesHandler.prepareManagedIndices(managedIndicesConfigMap);

        } catch (InterruptedException e) {
            LOG.log(Level.SEVERE, "Failed prepare managed indices", e);
            // An interrupt skips the handler, is logged and restores the thread's interrupt flag.
            Thread.currentThread().interrupt();
        }

    }

    @Override
    public boolean releaseScrollId(SearchResponse searchResponse) {

        LOG.fine("releaseScrollId searchResponse=" + searchResponse);

        if (searchResponse != null) {
            // A response without a scroll id passes null on, which returns false without a
            // request.
            return releaseScrollId(searchResponse.getScrollId());
        } else {
            return false;
        }

    }

    @Override
    public boolean releaseScrollId(String scrollId) {

        LOG.fine("releaseScrollId scrollId=" + scrollId);

        if (scrollId != null) {
            try {
                ClearScrollRequest request = new ClearScrollRequest();
                request.addScrollId(scrollId);
                // Returns the cluster's succeeded flag; any failure, including a runtime error, is
                // logged with the scroll id and turned into false.
                ClearScrollResponse clearScrollResponse = getClient().clearScroll(request, RequestOptions.DEFAULT);
                return clearScrollResponse.isSucceeded();
            } catch (Throwable t) {
                LOG.warning("Failed to release the scroll id: " + scrollId);
                return false;
            }
        } else {
            return false;
        }

    }

    @Override
    public Map<String, IndexInfo> getIndexInfos() throws OpenSearchRelatedException {

        LOG.fine("getIndexInfos");

        try {

            // One alias lookup for all indices is shared by every row below instead of one request
            // per index.
            GetAliasesResponse aliasesResponseOfAllIndices = getClient().indices().getAlias(new GetAliasesRequest().indices("*"), RequestOptions.DEFAULT);

            Map<String, Map<String, Object>> indexAliasWithManagedIndexConfigs = managedIndicesHandler.getManagedIndexConfigsFromAllBpcBackendBundles();

            Map<String, IndexInfo> indexInfos = new HashMap<>();

            // The catalog supplies health, status, Lucene document counts, sizes and shard counts;
            // missing values default to -1 or to empty strings.
            List<Map<String, Object>> indexCatalog = getIndexCatalog();

            for (Map<String, Object> indexMetaData : indexCatalog) {

                String index = MapUtil.getValueAsString(indexMetaData, "index", null);

                String health = MapUtil.getValueAsString(indexMetaData, "health", "");
                String state = MapUtil.getValueAsString(indexMetaData, "status", "");

                // The catalog counts Lucene documents, which can include nested documents, so this
                // value may differ from the count request below.
                long docsCountLucene = MapUtil.getValueAsLong(indexMetaData, "docs.count", -1);
                long docsDeletedLucene = MapUtil.getValueAsLong(indexMetaData, "docs.deleted", -1);

                // Sizes are plain byte numbers because getIndexCatalog requests bytes=b instead of
                // strings such as 1.2kb.
                long storeSizeInBytes = MapUtil.getValueAsLong(indexMetaData, "store.size", -1);
                long primaryStoreSizeInBytes = MapUtil.getValueAsLong(indexMetaData, "pri.store.size", -1);

                // In the catalog, pri and rep are the primary shard count and the replica count.
                int numberOfShards = MapUtil.getValueAsInt(indexMetaData, "pri", -1);
                int numberOfReplicas = MapUtil.getValueAsInt(indexMetaData, "rep", -1);

                // A count request is sent for every index, so the cost of this method grows with
                // the number of indices.
                long docsCount = getDocsCount(index);

                Set<String> aliases = extractAliases(index, aliasesResponseOfAllIndices);

                boolean bpcConformIndex = isBpcConformIndex(index, aliases);

                boolean indexWithHiddenFlag = isIndexWithHiddenFlag(aliases, indexAliasWithManagedIndexConfigs);

                IndexInfo indexInfo = new IndexInfo(index);
                indexInfo.setHealth(health);
                indexInfo.setState(state);

                indexInfo.setDocsCount(docsCount);
                indexInfo.setDocsCountLucene(docsCountLucene);
                indexInfo.setDocsDeletedLucene(docsDeletedLucene);
                indexInfo.setStoreSizeInBytes(storeSizeInBytes);
                indexInfo.setPrimaryStoreSizeInBytes(primaryStoreSizeInBytes);
                indexInfo.setNumberOfShards(numberOfShards);
                indexInfo.setNumberOfReplicas(numberOfReplicas);

                indexInfo.setAliases(aliases);
                indexInfo.setBpcConform(bpcConformIndex);
                indexInfo.setHidden(indexWithHiddenFlag);

                indexInfos.put(index, indexInfo);

            }

            return indexInfos;

        } catch (IOException e) {
            throw new OpenSearchRelatedException(e);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }

    }

    private Set<String> extractAliases(String indexName, GetAliasesResponse aliasesResponseOfAllIndices) {

        Set<String> result = new HashSet<>();

        // A null response or a null alias map yields an empty set.
        if (aliasesResponseOfAllIndices != null) {

            Map<String, Set<AliasMetadata>> indexNamesWithAliases = aliasesResponseOfAllIndices.getAliases();

            if (indexNamesWithAliases != null) {

                Set<AliasMetadata> aliasMetadata = indexNamesWithAliases.get(indexName);

                for (AliasMetadata aliasMetaData : aliasMetadata) {
                    result.add(aliasMetaData.alias());
                }

            }

        }

        return result;

    }

    private boolean isBpcConformIndex(String indexName, Set<String> aliases) {

        // Conforming means exactly one alias equal to the alias parsed from the index name:
        // orders_1234 with {orders} conforms, while the same index with {orders, latest} or with
        // no alias does not.
        return aliases != null && aliases.size() == 1 &&
                aliases.iterator().next().equals(aliasFromBpcIndexName(indexName));

    }

    private boolean isIndexWithHiddenFlag(Set<String> aliases, Map<String, Map<String, Object>> indexAliasWithManagedIndexConfigs) {

        for (String indexAlias : aliases) {

            // Any alias starting with bpc-store- marks the index as hidden, whatever its managed
            // config says.
            if (indexAlias.startsWith("bpc-store-")) {
                return true;
            }

            if (indexAliasWithManagedIndexConfigs.containsKey(indexAlias)) {

                Map<String, Object> managedIndexConfig = indexAliasWithManagedIndexConfigs.get(indexAlias);

                // Only a Boolean TRUE value counts; a string "true" does not mark the index as
                // hidden.
                if (managedIndexConfig.containsKey("hidden") && managedIndexConfig.get("hidden").equals(Boolean.TRUE)) {
                    return true;
                }

            }

        }

        return false;

    }

    @Override
    public boolean isOpen(String indexName) throws OpenSearchRelatedException {

        LOG.fine("isOpen indexName=" + indexName);

        Map<String, Object> indexMetaData = getIndexMetaData(indexName);

        // A closed index reports close in the status column, so isOpen is false; any other status
        // makes both isOpen and isClosed false.
        return "open".equals(indexMetaData.get("status"));

    }

    @Override
    public boolean isClosed(String indexName) throws OpenSearchRelatedException {

        LOG.fine("isClosed indexName=" + indexName);

        Map<String, Object> indexMetaData = getIndexMetaData(indexName);

        return "close".equals(indexMetaData.get("status"));

    }

    private Map<String, Object> getIndexMetaData(String indexName) throws OpenSearchRelatedException {

        // The name is trimmed before it is put into the path; the response stream is closed after
        // parsing.
        try (InputStream inputStream = openOpenSearchGetEndpointAsJsonInputStream("/_cat/indices/" + indexName.trim(), null)) {

            ObjectMapper mapper = new ObjectMapper();
            List<Map> indexMetaDatas = mapper.readValue(inputStream, List.class);

            // Only the first row is returned, so for a name matching several indices the row the
            // server lists first wins.
            return (Map<String, Object>) indexMetaDatas.get(0);

        } catch (IOException ex) {

            throw new OpenSearchRelatedException(ex);

        }

    }

    @Override
    public List<Map<String, Object>> getIndexCatalog() throws OpenSearchRelatedException {

        // the _cat/indices endpoint is queried as JSON, with all sizes in bytes

        try (InputStream inputStream = openOpenSearchGetEndpointAsJsonInputStream("/_cat/indices", Map.of("bytes", "b"))) {
            // Each element is one index row keyed by column names such as index, health, status,
            // docs.count and pri.
            ObjectMapper mapper = new ObjectMapper();
            return mapper.readValue(inputStream, List.class);
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        }

    }

    private long getDocsCount(String indexName) {

        LOG.info("getDocsCount indexName=" + indexName);

        long result = -1;

        try {

            SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
            searchSourceBuilder.query(QueryBuilders.matchAllQuery());

            // A match_all query counts all live documents of the index.
            CountRequest countRequest = new CountRequest(indexName);

            countRequest.source(searchSourceBuilder);

            CountResponse countResponse = getClient().count(countRequest, RequestOptions.DEFAULT);

            // Any status other than OK leaves the result at -1.
            if (countResponse.status() == RestStatus.OK) {
                result = countResponse.getCount();
            }

        } catch (Exception e) {

            // the count stays -1 when it could not be determined

        }

        return result;

    }

    @Override
    public Map<String, Object> getFilesystemStats() throws OpenSearchRelatedException {

        try (InputStream inputStream = openOpenSearchGetEndpointAsJsonInputStream("/_nodes/stats/fs", null)) {
            ObjectMapper mapper = new ObjectMapper();
            // Returns the parsed JSON of the nodes filesystem stats endpoint, with one entry per
            // node.
            return mapper.readValue(inputStream, Map.class);
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        }

    }

    @Override
    public List<Map<String, Object>> getInstalledPlugins() throws OpenSearchRelatedException {

        try (InputStream inputStream = openOpenSearchGetEndpointAsJsonInputStream("/_cat/plugins", null)) {
            ObjectMapper mapper = new ObjectMapper();
            // Returns one map per row of the plugins listing, with one row for each node and
            // plugin.
            return mapper.readValue(inputStream, List.class);
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        }

    }

    private InputStream openOpenSearchGetEndpointAsJsonInputStream(String endpoint, Map<String, String> additionalParameters) throws OpenSearchRelatedException {

        try {

            Request req = new Request("GET", endpoint);

            // format=json makes the text-oriented endpoints answer in JSON, which the callers
            // parse with Jackson.
            req.addParameter("format", "json");

            if (additionalParameters != null) {
                for (String name : additionalParameters.keySet()) {
                    String value = additionalParameters.get(name);
                    req.addParameter(name, value);
                }
            }

            // The response body stream is handed to the caller, who must close it; the callers
            // above use try-with-resources. A non-success HTTP status surfaces as an IOException
            // from performRequest and is wrapped.
            return getClient().getLowLevelClient().performRequest(req).getEntity().getContent();

        } catch (IOException e) {
            throw new OpenSearchRelatedException(e);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }

    }

    @Override
    public String getAttachmentsPipelineName(String indexAlias) {
        // For example, the alias orders gives bpc-attachments-orders.
        return "bpc-attachments-" + indexAlias;
    }

    @Override
    public void prepareAttachmentsPipeline(String indexAlias) throws OpenSearchRelatedException {

        LOG.info("prepareAttachmentsPipeline indexAlias=" + indexAlias);

        String pipelineName = getAttachmentsPipelineName(indexAlias);

        try {

            // Binary fields are read from the alias's mapping; if that mapping cannot be read, the
            // set is empty.
            Set<String> binaryFields = getFieldNamesOfType(indexAlias, "binary");

            XContentBuilder pipelineBuilder = XContentFactory.jsonBuilder().prettyPrint();

            pipelineBuilder.startObject();

            pipelineBuilder.field("description", "BPC attachment pipeline for index '" + indexAlias + "'.");

            // One attachment processor per binary field; with no binary fields, an empty
            // processors array is still sent.
            pipelineBuilder.startArray("processors");

            for (String binaryField : binaryFields) {

                // The extra braces only mirror the JSON nesting; each startObject must be matched
                // by an endObject before the next processor starts.
                pipelineBuilder.startObject();
                {
                    pipelineBuilder.startObject("attachment");
                    {

                        pipelineBuilder.field("field", binaryField);
                        // For a field file the processor writes to bpc-attachment-file, and
                        // ignore_missing lets documents without the field pass unchanged.
                        pipelineBuilder.field("target_field", "bpc-attachment-" + binaryField);
                        pipelineBuilder.field("ignore_missing", true);

                    }
                    pipelineBuilder.endObject();
                }
                pipelineBuilder.endObject();

            }

            pipelineBuilder.endArray();
            pipelineBuilder.endObject();

            PutPipelineRequest request = new PutPipelineRequest(
                    pipelineName,
                    BytesReference.bytes(pipelineBuilder),
                    XContentType.JSON
            );

            AcknowledgedResponse response = getClient().ingest().putPipeline(request, RequestOptions.DEFAULT);

            // The acknowledgement is only logged; an unacknowledged put does not fail the call.
            LOG.info("prepareAttachmentsPipeline : Pipeline '" + pipelineName + "' creation acknowledged? " + response.isAcknowledged());

        } catch (IOException e) {
            throw new OpenSearchRelatedException(e);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }

    }

    @Override
    public boolean existsAttachmentsPipeline(String indexAlias) throws OpenSearchRelatedException {

        LOG.info("existsAttachmentsPipeline indexAlias=" + indexAlias);

        // A null alias returns false without a request.
        if (indexAlias == null) {
            return false;
        }

        String pipelineName = getAttachmentsPipelineName(indexAlias);

        try {

            GetPipelineRequest getPipelineRequest = new GetPipelineRequest(pipelineName);

            GetPipelineResponse getPipelineResponse = getClient().ingest().getPipeline(getPipelineRequest, RequestOptions.DEFAULT);

            // The found flag of the response decides the result.
            boolean exists = getPipelineResponse.isFound();

            LOG.info("existsAttachmentsPipeline indexAlias=" + indexAlias + " exists? " + exists);

            return exists;

        } catch (IOException e) {
            throw new OpenSearchRelatedException(e);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }

    }

    @Override
    public boolean deleteAttachmentsPipeline(String indexAlias) throws OpenSearchRelatedException {

        LOG.info("deleteAttachmentsPipeline indexAlias=" + indexAlias);

        String pipelineName = getAttachmentsPipelineName(indexAlias);

        try {

            DeletePipelineRequest deletePipelineRequest = new DeletePipelineRequest(pipelineName);
            AcknowledgedResponse deletePipelineResponse = getClient().ingest().deletePipeline(deletePipelineRequest, RequestOptions.DEFAULT);

            if (deletePipelineResponse.isAcknowledged()) {
                return true;
            } else {
                LOG.warning("Deleting the pipeline '" + pipelineName + "' of the index '" + indexAlias + "' has not been acknowledged.");
                return false;
            }

        } catch (OpenSearchStatusException ex) {

            // A 404 counts as success, so deleting a missing pipeline returns true; this clause
            // precedes the general OpenSearchException clause.
            if (ex.status().equals(RestStatus.NOT_FOUND)) {
                LOG.info("deleteAttachmentsPipeline : Pipeline '" + pipelineName + "' does not exist!");
                return true;
            }

            throw new OpenSearchRelatedException(ex);

        } catch (IOException e) {
            throw new OpenSearchRelatedException(e);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }

    }

    @Override
    public String formatForOpenSearch(Date dateValue) {

        if (dateValue != null) {
            // Converted through Instant, so the result uses the same UTC format as the Instant
            // overload.
            return formatForOpenSearch(dateValue.toInstant());
        }

        return null;

    }

    @Override
    public String formatForOpenSearch(java.sql.Date dateValue) {

        if (dateValue != null) {
            // java.sql.Date has its own overload because its toInstant is unsupported; toString
            // gives the plain yyyy-mm-dd form with no time or zone.
            return dateValue.toString();
        }

        return null;

    }

    @Override
    public String formatForOpenSearch(Timestamp timestampValue) {

        if (timestampValue != null) {
            // Formatted through the Instant overload, so the same UTC format applies.
            return formatForOpenSearch(timestampValue.toInstant());
        }

        return null;

    }

    @Override
    public String formatForOpenSearch(Instant instantValue) {

        if (instantValue != null) {
            // The instant is fixed to UTC before formatting, so the output does not depend on the
            // JVM's default time zone.
            return XContentOpenSearchExtension.DEFAULT_FORMATTER.format(ZonedDateTime.ofInstant(instantValue, ZoneOffset.UTC));
        }

        return null;

    }

    @Override
    public boolean removeAllReadOnlyFlags() throws OpenSearchRelatedException {

        try {

            // Putting null for index.blocks.read_only_allow_delete resets that block to its
            // default, which lifts the read-only state that the cluster applies when disk usage
            // passes the flood-stage watermark.
            Settings.Builder settings = Settings.builder().put("index.blocks.read_only_allow_delete", (String) null);

            // The _all target applies the change to every index in one request.
            AcknowledgedResponse updateSettingsResponse =
                    getClient().indices().putSettings(new UpdateSettingsRequest("_all").settings(settings), RequestOptions.DEFAULT);

            if (updateSettingsResponse.isAcknowledged()) {
                return true;
            }

            LOG.warning("Removing the read only flag of all indices has not been acknowledged.");

            return false;

        } catch (IOException e) {
            throw new OpenSearchRelatedException(e);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }

    }

    @Override
    public BpcIndexInfo getBpcIndexInfoUsingIndexName(String indexName) throws OpenSearchRelatedException {

        // Returns null when neither an index nor an alias of that name exists.
        if (existsIndex(indexName)) {

            //retrieve the index alias
            String indexAlias = aliasFromBpcIndexName(indexName);

            //get the index settings and mappings
            Map<String, Object> indexSettings = getSettings(indexName);
            // The alias is parsed from the name rather than looked up, so it is null for a name
            // without a trailing _digits; settings and mappings may each be null when their reads
            // fail.
            Map<String, Object> indexMappings = getMapping(indexName);

            return new BpcIndexInfoImpl(indexAlias, indexName, indexSettings, indexMappings);

        }

        return null;

    }

    @Override
    public BpcIndexInfo getBpcIndexInfoUsingIndexAlias(String indexAlias) throws OpenSearchRelatedException {

        // existsIndex also accepts a plain index name, but getBpcIndexNameForAlias then finds no
        // index behind it and throws, so only an alias with exactly one index produces a result.
        if (existsIndex(indexAlias)) {

            //get the index name
            String indexName = getBpcIndexNameForAlias(indexAlias);

            //get the index settings and mappings
            Map<String, Object> indexSettings = getSettings(indexName);
            // Settings and mappings are read from the concrete index found behind the alias, and
            // each may be null when its read fails.
            Map<String, Object> indexMappings = getMapping(indexName);

            return new BpcIndexInfoImpl(indexAlias, indexName, indexSettings, indexMappings);

        }

        return null;

    }

    // event handlers

    private class IndexTemplatesSettingUpdatedEventHandler extends AbstractSettingUpdatedEventHandler {

        /**
         * Refresh failures are logged and not rethrown, so an update of the indexTemplates setting
         * never fails inside this handler.
         */
        @Override
        public void processSetting(Setting indexTemplatesSetting) {

            LOG.info(this.getClass().getSimpleName() + ".processSetting indexTemplatesSetting=...");

            try {

                refreshOpenSearchIndexTemplates(indexTemplatesSetting);

            } catch (OpenSearchRelatedException ex) {
                LOG.log(Level.SEVERE, "Failed to set the index templates.", ex);
            }

        }

    }

    /**
     * Might add or remove all stored index templates to keep them in sync with the modified user setting
     * 'indexTemplates'. Important note: Custom templates that do not start with the fix prefix "bpc:" will be ignored!
     *
     * @param indexTemplatesSetting The redefined setting containing all index templates.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void refreshOpenSearchIndexTemplates(Setting indexTemplatesSetting) throws OpenSearchRelatedException {

        LOG.info("refreshOpenSearchIndexTemplates indexTemplatesSetting=" + indexTemplatesSetting);

        // Any other setting name returns without changes.
        if (!indexTemplatesSetting.getName().equals("indexTemplates")) {
            return;
        }

        // The setting value maps template names to their template bodies; names without the bpc:
        // prefix are ignored on both sides.
        Map<String, Map> newIndexTemplates = (Map<String, Map>) indexTemplatesSetting.getValue();

        //old
        Set<String> oldTemplateNames = getTemplateNamesWithPrefix("bpc:");

        //new
        Set<String> newTemplateNames = new HashSet<>();

        for (String templateName : newIndexTemplates.keySet()) {
            if (templateName.startsWith("bpc:")) {
                newTemplateNames.add(templateName);
            }
        }

        //delete the template when it does not exist anymore
        for (String oldTemplateName : oldTemplateNames) {
            // Deletions come before creations, and every bpc: template in the setting is put again
            // even when it is unchanged. For example, stored {bpc:a, bpc:b} and setting {bpc:b,
            // bpc:c, x} delete bpc:a and put bpc:b and bpc:c.
            if (!newTemplateNames.contains(oldTemplateName)) {
                deleteTemplate(oldTemplateName);
            }
        }

        //create/update the template(s)
        for (String templateName : newTemplateNames) {
            // The boolean results of the creations and deletions are not checked, so an
            // unacknowledged change does not stop the loop.
            createTemplate(templateName, newIndexTemplates.get(templateName));
        }

    }

}
