/*
 * Starts and stops the back end's core as an OSGi bundle. start builds each service, keeps its
 * registration on a stack, and lets later services find earlier ones through the bundle context;
 * services that have a shutdown step also go on a second stack. stop first closes the REST server,
 * the endpoints and the plugin manager, then unregisters everything in reverse, then shuts down
 * the stacked services in reverse. Last, it closes the objects kept in fields.
 */
package de.solnotor.bpc.core;

import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.PercolatorsManager;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.api.service.CoreBundleService;
import de.solnotor.bpc.api.service.ExtOpenSearchService;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.auth.ClientSessionManagerImpl;
import de.solnotor.bpc.core.backup.BackupManagerImpl;
import de.solnotor.bpc.core.datalock.DataLockService;
import de.solnotor.bpc.core.lookupjoins.LookupJoinsManager;
import de.solnotor.bpc.core.lookupjoins.LookupJoinsManagerImpl;
import de.solnotor.bpc.core.percolators.PercolatorsManagerImpl;
import de.solnotor.bpc.core.replicator.ReplicationManager;
import de.solnotor.bpc.core.replicator.ReplicationManagerImpl;
import de.solnotor.bpc.core.replicator.logger.ReplicationJobsLogService;
import de.solnotor.bpc.core.replicator.logger.ReplicationJobsLogServiceImpl;
import de.solnotor.bpc.core.datalock.DataLockServiceImpl;
import de.solnotor.bpc.core.db.DatabaseManagerImpl;
import de.solnotor.bpc.core.license.LicenseService;
import de.solnotor.bpc.core.notification.NotificationService;
import de.solnotor.bpc.core.opensearch.ModuleManagerImpl;
import de.solnotor.bpc.core.resource.ConfigurationEndpoint;
import de.solnotor.bpc.core.resource.OpenSearchEndpoint;
import de.solnotor.bpc.core.resource.SessionEndpoint;
import de.solnotor.bpc.core.service.CoreBundleServiceImpl;
import de.solnotor.bpc.core.storage.StorageService;
import de.solnotor.bpc.core.service.EventManagerImpl;
import de.solnotor.bpc.core.service.OpenSearchServiceImpl;
import de.solnotor.bpc.jaxrs.BpcRestServer;
import de.solnotor.bpc.module.JsonDefaultsUtil;
import de.solnotor.bpc.stubs.OpenSearchBpcPluginManagerStandIn;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The start of the back end: creates its services, registers them under their API interfaces,
 * prepares the managed indices, loads the modules and publishes the REST endpoints; stop shuts
 * them down in reverse order.
 */
public class Activator implements BundleActivator {

    private static final Logger LOG = Logger.getLogger(Activator.class.getName());

    /**
     * A stack of registrations: push and pop give reverse order on stop, so the last one
     * registered goes first.
     */
    private final Deque<ServiceRegistration<?>> registrations = new ArrayDeque<>();
    /**
     * The services whose shutdownService stop calls, also popped with the last created first.
     */
    private final Deque<BpcService> services = new ArrayDeque<>();
    /**
     * These are kept in fields so stop can close them after the stacks are emptied, since they are
     * not on the services stack.
     */
    private CoreBundleConfigurationImpl coreBundleConfiguration;
    private EventManagerImpl eventManager;
    private DatabaseManagerImpl databaseManager;
    private OpenSearchBpcPluginManagerStandIn pluginManager;
    private BpcRestServer restServer;
    private SessionEndpoint sessionEndpoint;
    private ConfigurationEndpoint configurationEndpoint;
    private OpenSearchEndpoint openSearchEndpoint;
    private NotificationService notificationService;
    private StorageService storageService;
    private ReplicationJobsLogServiceImpl replicationJobsLogService;

    @Override
    public void start(BundleContext context) throws Exception {
        LOG.info("Starting " + context.getBundle().getSymbolicName());

        // The configuration comes first because the event manager and the OpenSearch service take
        // it in their constructors.
        coreBundleConfiguration = new CoreBundleConfigurationImpl(context);
        register(context, CoreBundleConfiguration.class, coreBundleConfiguration);
        // CoreBundleConfigurationImpl fires its events through a tracker for EventManager, and
        // this registration is what makes the event manager findable.
        eventManager = new EventManagerImpl(context, coreBundleConfiguration);
        register(context, EventManager.class, eventManager);

        OpenSearchServiceImpl openSearchService = new OpenSearchServiceImpl(context, coreBundleConfiguration);
        services.push(openSearchService);
        register(context, OpenSearchService.class, openSearchService);
        // One object is registered under two interfaces, and each registration is pushed and
        // unregistered separately.
        register(context, ExtOpenSearchService.class, openSearchService);
        DataLockServiceImpl dataLockService = new DataLockServiceImpl(context);
        services.push(dataLockService);
        register(context, DataLockService.class, dataLockService);

        // A failure to prepare the indices is logged and start carries on, so the bundle still
        // comes up.
        try {
            // The index definitions come from managed_indices.json in the bundle.
            openSearchService.prepareManagedIndices(JsonDefaultsUtil.loadJsonFileAsMap(context.getBundle(), "managed_indices.json"));
        } catch (OpenSearchRelatedException ex) {
            LOG.log(Level.SEVERE, "Failed to prepare the managed indices.", ex);
        }

        // The license, session and replication log services are registered but not put on the
        // services stack, so stop does not call shutdownService on them.
        register(context, LicenseService.class, new LicenseService(context));
        register(context, ClientSessionManager.class, new ClientSessionManagerImpl());
        databaseManager = new DatabaseManagerImpl();
        register(context, DatabaseManager.class, databaseManager);
        PercolatorsManagerImpl percolatorsManager = new PercolatorsManagerImpl(context);
        services.push(percolatorsManager);
        register(context, PercolatorsManager.class, percolatorsManager);
        ReplicationManagerImpl replicationManager = new ReplicationManagerImpl(context);
        services.push(replicationManager);
        register(context, ReplicationManager.class, replicationManager);
        replicationJobsLogService = new ReplicationJobsLogServiceImpl(context);
        register(context, ReplicationJobsLogService.class, replicationJobsLogService);
        LookupJoinsManagerImpl lookupJoinsManager = new LookupJoinsManagerImpl(context);
        services.push(lookupJoinsManager);
        register(context, LookupJoinsManager.class, lookupJoinsManager);
        BackupManagerImpl backupManager = new BackupManagerImpl(context);
        services.push(backupManager);
        register(context, BackupManager.class, backupManager);
        // The REST server is only created here; it starts at the end, once the endpoints exist.
        restServer = new BpcRestServer(context);
        ModuleManagerImpl moduleManager = new ModuleManagerImpl(context);
        services.push(moduleManager);
        register(context, ModuleManager.class, moduleManager);
        // Modules load only after all the services above are registered.
        moduleManager.loadModules();

        pluginManager = new OpenSearchBpcPluginManagerStandIn(context, eventManager, coreBundleConfiguration);
        register(context, OpenSearchBpcPluginManager.class, pluginManager);
        // The plugin manager gets the event manager and the configuration directly, and it
        // connects after its own registration.
        pluginManager.connect();

        register(context, CoreBundleService.class, new CoreBundleServiceImpl(context));
        notificationService = new NotificationService(context);
        register(context, NotificationService.class, notificationService);
        storageService = new StorageService(context);
        register(context, StorageService.class, storageService);
        sessionEndpoint = new SessionEndpoint(context);
        // Each endpoint's onStartup runs before restServer.start receives that endpoint.
        sessionEndpoint.onStartup();
        configurationEndpoint = new ConfigurationEndpoint(context);
        configurationEndpoint.onStartup();
        openSearchEndpoint = new OpenSearchEndpoint(context);
        openSearchEndpoint.onStartup();
        restServer.start(sessionEndpoint, configurationEndpoint, openSearchEndpoint);
    }

    /**
     * Registers without service properties and pushes the registration so stop can unregister in
     * reverse.
     */
    private <T> void register(BundleContext context, Class<T> type, T service) {
        registrations.push(context.registerService(type, service, null));
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        LOG.info("Stopping " + context.getBundle().getSymbolicName());
        // The server and its endpoints go down before any service is unregistered.
        restServer.stop();
        sessionEndpoint.onShutdown();
        configurationEndpoint.onShutdown();
        openSearchEndpoint.onShutdown();
        pluginManager.close();
        while (!registrations.isEmpty()) {
            // Pops the newest registration first, the reverse of start.
            registrations.pop().unregister();
        }
        while (!services.isEmpty()) {
            services.pop().shutdownService();
        }
        // These close last because they were kept outside the stacks; the configuration closes
        // after the event manager, the reverse of their creation.
        notificationService.close();
        storageService.close();
        replicationJobsLogService.close();
        databaseManager.closeAll();
        eventManager.close();
        coreBundleConfiguration.close();
    }
}
