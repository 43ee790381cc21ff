package de.solnotor.bpc.logservice;

import de.solnotor.bpc.api.AbstractBackendModuleLoadedEventHandler;
import de.solnotor.bpc.api.AbstractEventHandler;
import de.solnotor.bpc.api.AbstractSettingUpdatedEventHandler;
import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.BackupSetting;
import de.solnotor.bpc.api.BackupSettingFactory;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.PercolatorsManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.LogServiceException;
import de.solnotor.bpc.api.exception.LogServiceSettingsException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.logservice.db.DatabaseLogService;
import de.solnotor.bpc.logservice.opensearch.OpenSearchLogService;
import de.solnotor.bpc.logservice.resource.LogData;
import de.solnotor.bpc.module.AbstractInstantiableModule;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;
import de.solnotor.bpc.util.SetUtil;
import de.solnotor.bpc.util.StringUtil;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;

/**
 * Module for the log service. It routes writes, deletes and reads of each instance to database
 * and/or OpenSearch logging, and it keeps each instance's index backup job scheduled. It also
 * tracks which index aliases are being restored so callers can avoid them meanwhile.
 */
public class LogServiceModule extends AbstractInstantiableModule
{
	private static final Logger LOG = Logger.getLogger(LogServiceModule.class.getName());

	public static final String MODULE_ID = "logservice";

	private static final String BACKUP_JOB_PREFIX = "core:" + MODULE_ID + ":";

	public static final String DEFAULT_LOG_SERVICE_INDICES_BACKUP_SETTING_NAME = "defaultLogServiceIndicesBackup";

	public static final String CLIENT_CERTIFICATE_AUTH_MANDATORY = "clientCertificateAuthMandatory";

	public static final String MAX_RESULT_WINDOW = "es_data_view_limit";

	public static final String MAX_DATA_COUNT = "es_data_count_limit";

	/**
	 * Executor service for asynchronous logging.
	 */
	private final ExecutorService loggingExecutorService;

	/**
	 * Set of aliases which are temporary unavailable due to a backup restore operation.
	 */
	private final Set<String> indicesTemporaryUnavailable;

	/**
	 * Lock for the thread safe access of {@link #indicesTemporaryUnavailable}.
	 */
	private static final Object INDICES_TEMPORARY_UNAVAILABLE_LOCK = new Object();

	/**
	 * Tracker for the {@link OpenSearchService}.
	 */
	private BpcServicesTracker< OpenSearchService > openSearchServiceTracker;

	/**
	 * Tracker for the {@link PercolatorsManager}.
	 */
	private BpcServicesTracker< PercolatorsManager > percolatorsManagerTracker;

	/**
	 * Tracker for the {@link BackupManager}.
	 */
	private BpcServicesTracker< BackupManager > backupManagerTracker;

	/**
	 * Tracker for the {@link DatabaseManager}.
	 */
	private BpcServicesTracker< DatabaseManager > databaseManagerTracker;

	/**
	 * Event registration.
	 */
	private final EventRegistration eventRegistration;

	/**
	 * The default setting for the log service indices backup jobs.
	 */
	private Setting defaultLogServiceIndicesBackupSetting;

	/**
	 * Creates a new log service module with given parameters.
	 *
	 * @param moduleManager The {@link ModuleManager} for this Module.
	 * @param defaultLogServiceIndicesBackupSetting The default setting for the log service indices backup jobs.
	 */
	public LogServiceModule(final ModuleManager moduleManager, final Setting defaultLogServiceIndicesBackupSetting)
	{
		super(moduleManager);

		this.defaultLogServiceIndicesBackupSetting = defaultLogServiceIndicesBackupSetting;
		// A single worker runs all queued tasks one at a time in submission order. Async log
		// writes and the client-inform tasks returned by the OpenSearch log service share this
		// queue. An inform task queued from inside an async write therefore runs only after that
		// write has finished.
		this.loggingExecutorService = Executors
				.newFixedThreadPool(1, new ThreadFactoryWithNamePrefix("bpc-core-logservice"));
		this.indicesTemporaryUnavailable = new HashSet< >();
		// The bundle context is not known yet; setModuleBundle supplies it before any handler is
		// registered.
		this.eventRegistration = new EventRegistration(null);
	}

	@Override
	public void setModuleBundle(final Bundle moduleBundle)
	{
		super.setModuleBundle(moduleBundle);

		final BundleContext bundleContext = moduleBundle.getBundleContext();

		// The trackers of this module are stopped before new ones are opened on the new bundle
		// context.
		BpcServicesTracker.stopAll(this);
		this.openSearchServiceTracker = new BpcServicesTracker< >(bundleContext, OpenSearchService.class);
		this.percolatorsManagerTracker = new BpcServicesTracker< >(bundleContext, PercolatorsManager.class);
		this.backupManagerTracker = new BpcServicesTracker< >(bundleContext, BackupManager.class);
		this.databaseManagerTracker = new BpcServicesTracker< >(bundleContext, DatabaseManager.class);

		// Register the event handlers to watch for setting, module loaded, backup and restore events.
		this.eventRegistration.setBundleContext(bundleContext);
		// This watches the setting with this name in the "_core" module. The handler only replaces
		// the stored setting; jobs are rescheduled with it on the next restartBackupJob or
		// restartBackupJobs call.
		this.eventRegistration.forModuleUpdatedEvents("_core",
				DEFAULT_LOG_SERVICE_INDICES_BACKUP_SETTING_NAME, new DefaultLogServiceIndicesBackupSettingUpdatedEventHandler());
		// Once this module is loaded, every instance gets its backup job (re)scheduled from the
		// current default setting.
		this.eventRegistration.forBackendModuleLoadedEvents(LogServiceModule.MODULE_ID,
				new LogServiceModuleLoadedEventHandler());
		this.eventRegistration.forIndexRestoreFromBackupStartEvents(new IndexBackupRestoreStartEventHandler());
		this.eventRegistration.forIndexRestoredFromBackupDoneEvents(new IndexBackupRestoreDoneEventHandler());
	}

	@Override
	public void destroy()
	{
		LOG.info("destroy");
		super.destroy();

		// The executor is shut down without waiting, so tasks already queued may still run after
		// this returns.
		if (this.loggingExecutorService != null)
			this.loggingExecutorService.shutdown();
		BpcServicesTracker.stopAll(this);

		// Handlers are removed last, so no restore or setting event can reach this module after
		// destroy completes.
		this.eventRegistration.unregisterAllEventHandler();
	}

	@Override
	public ModuleConfiguration getDefaultConfiguration()
	{
		return ModuleConfigurationBuilder.newInstance().withModuleId(this.getModuleId())
				.addSortableGroupedSettingsFromFile(this.getModuleBundle(),
						"defaults/" + MODULE_ID + "/default_module_settings.json")
				.build();
	}

	@Override
	public String getModuleId()
	{
		return MODULE_ID;
	}

	@Override
	public String getModuleName()
	{
		return "Log Service";
	}

	@Override
	public ModuleConfiguration getDefaultInstanceConfiguration()
	{
		return ModuleConfigurationBuilder.newInstance().withModuleId(this.getModuleId()).withInstanceId(null)
				.addSortableGroupedSettingsFromFile(this.getModuleBundle(),
						"defaults/" + MODULE_ID + "/default_instance_settings.json")
				.build();
	}

	@Override
	public Class< ? extends ModuleInstance > getModuleInstanceClass()
	{
		return LogServiceModuleInstance.class;
	}

	/**
	 * Restart all backup jobs of the log service module instances based on the {@link #defaultLogServiceIndicesBackupSetting}.
	 */
	public synchronized void restartBackupJobs()
	{
		LOG.info("restartBackupJobs");

		// The cast below relies on every instance of this module being a LogServiceModuleInstance,
		// as getModuleInstanceClass declares.
		final Map< String, ModuleInstance > logServiceModuleInstances = this.getModuleInstances();

		// Restart the backup job of every instance.
		for (final ModuleInstance moduleInstance : logServiceModuleInstances.values())
		{
			final LogServiceModuleInstance logServiceModuleInstance = (LogServiceModuleInstance) moduleInstance;

			this.restartBackupJob(logServiceModuleInstance);
		}
	}

	/**
	 * Restart the backup job of a specific log service instance.
	 *
	 * @param logServiceModuleInstance The module instance to restart the backup job for.
	 */
	public synchronized void restartBackupJob(final LogServiceModuleInstance logServiceModuleInstance)
	{
		try
		{
			final LogServiceModuleInstance.OpenSearchConfig openSearchConfig = logServiceModuleInstance.getOpenSearchConfig();

			// Instances without an OpenSearch config get no backup job.
			if (openSearchConfig != null)
			{
				// The child index is backed up only when a child config exists. For example,
				// parent index "a" and child "b" give the set {a, b}, while parent "a" alone gives
				// {a}.
				final boolean childProcessingEnabled = openSearchConfig.child != null;
				final BackupSetting backupSetting = BackupSettingFactory.createFrom(this.defaultLogServiceIndicesBackupSetting,
						childProcessingEnabled ?
								SetUtil.setOf(openSearchConfig.parent.index, openSearchConfig.child.index) :
								SetUtil.setOf(openSearchConfig.parent.index));

				// The job name is the prefix plus a key built from the index set. For example,
				// with the set {a, b} the name starts with "core:logservice:". The same set of
				// indices therefore always produces the same job name.
				this.backupManagerTracker.getService()
						.scheduleBackupJobWithSettings(BACKUP_JOB_PREFIX + backupSetting.getIndicesToBackupNamesAsKey(), backupSetting);
			}
		} catch (final LogServiceSettingsException e)
		{
			// Settings errors are only logged, so when called from restartBackupJobs one broken
			// instance does not stop the others.
			LOG.log(Level.WARNING, "Ignoring log service backup exception.", e);
		} catch (final ServiceNotFoundException ex)
		{
			// Without a BackupManager no job is scheduled and nothing is retried here. The next
			// module-loaded event or explicit restart tries again.
			LOG.log(Level.SEVERE, "Cannot schedule a log service backup job without the BackupManager");
		}
	}

	/**
	 * Create a new {@link DatabaseLogService} instance.
	 *
	 * @param moduleInstance The module instance.
	 * @return A new {@link DatabaseLogService} instance.
	 * @throws LogServiceException
	 */
	private DatabaseLogService createDatabaseLogService(final LogServiceModuleInstance moduleInstance) throws LogServiceException
	{
		try
		{
			// A new service object is built on every call around the instance's table data cache.
			// A missing DatabaseManager becomes a LogServiceException.
			return new DatabaseLogService(this.databaseManagerTracker.getService(), moduleInstance.getDatabaseTableDataCache());
		} catch (final ServiceNotFoundException ex)
		{
			throw new LogServiceException(CoreErrorCode.LOG_SERVICE_MISSING_SERVICE, "The DatabaseManager service is missing.", ex);
		}
	}

	/**
	 * Create a new {@link OpenSearchLogService} instance.
	 *
	 * @return A new {@link OpenSearchLogService} instance.
	 * @throws LogServiceException
	 */
	private OpenSearchLogService createOpenSearchLogService() throws LogServiceException
	{
		try
		{
			// A new OpenSearch log service is built on every call from the current default index
			// settings and dynamic templates. A missing OpenSearch service or PercolatorsManager
			// becomes a LogServiceException.
			final OpenSearchService oss = this.openSearchServiceTracker.getService();
			final Map<String, Object> defaultIndexCreationSettings = oss.getDefaultIndexCreationSettings();
			final List<Map<String, Object>> defaultDynamicTemplates = oss.getDefaultDynamicTemplates();
			return new OpenSearchLogService(oss, this.percolatorsManagerTracker.getService(), defaultIndexCreationSettings, defaultDynamicTemplates);

		} catch (final ServiceNotFoundException ex)
		{
			throw new LogServiceException(CoreErrorCode.LOG_SERVICE_MISSING_SERVICE,
					"Either the OpenSearch or the PercolatorsManager service is missing.", ex);
		}
	}

	/**
	 * Delete all given parent entries from the logging.
	 *
	 * @param moduleInstance The specific module configuration.
	 * @param parentIDs All parent IDs which should be deleted.
	 * @throws LogServiceException
	 */
	public void deleteEntries(final LogServiceModuleInstance moduleInstance, final List< String > parentIDs)
			throws LogServiceException
	{
		LOG.info("deleteEntries moduleInstance=" + moduleInstance + ", parentIDs=" + parentIDs);
		// The database rows are deleted synchronously first. If that throws, the OpenSearch data
		// is left untouched.
		if (moduleInstance.isDatabaseLoggingEnabled())
		{
			final LogService logService = this.createDatabaseLogService(moduleInstance);
			logService.deleteData(moduleInstance, parentIDs);
		}

		if (moduleInstance.isOpenSearchLoggingEnabled())
		{
			final LogService logService = this.createOpenSearchLogService();

			final FutureTask< Exception > informClientsFutureTask = logService.deleteData(moduleInstance, parentIDs);
			// Deletion itself happens in deleteData. Only the follow-up client notification, if
			// any, is handed to the logging thread.
			if (informClientsFutureTask != null)
				this.loggingExecutorService.execute(informClientsFutureTask);
		}
	}

	/**
	 * Delete all given child entries from the logging.
	 *
	 * @param moduleInstance The specific module configuration.
	 * @param parentId The parent ID of the childs.
	 * @param childIDs All child IDs which should be deleted.
	 * @throws LogServiceException
	 */
	public void deleteChildEntries(final LogServiceModuleInstance moduleInstance, final String parentId,
			final List< String > childIDs) throws LogServiceException
	{
		LOG.info("deleteChildEntries moduleInstance=" + moduleInstance + ", parentId=" + parentId + ", childIDs=" + childIDs);
		if (moduleInstance.isDatabaseLoggingEnabled())
		{
			final LogService logService = this.createDatabaseLogService(moduleInstance);
			logService.deleteChildData(moduleInstance, parentId, childIDs);
		}

		if (moduleInstance.isOpenSearchLoggingEnabled())
		{
			final LogService logService = this.createOpenSearchLogService();

			final FutureTask< Exception > informClientsFutureTask = logService.deleteChildData(moduleInstance, parentId,
					childIDs);
			if (informClientsFutureTask != null)
				this.loggingExecutorService.execute(informClientsFutureTask);
		}
	}

	/**
	 * Log the given data in given module instance.
	 *
	 * @param async Should logging be done asynchronously.
	 * @param moduleInstance The module configuration in which the data should be logged.
	 * @param logData The data which should be logged.
	 * @throws LogServiceException
	 */
	public void log(final boolean async, final LogServiceModuleInstance moduleInstance, final LogData logData)
			throws LogServiceException
	{
		LOG.info("log async=" + async + ", moduleInstance=" + moduleInstance + ", logData=...");
		// The input is checked before the async branch, so a caller asking for async logging still
		// gets the validation error directly. An empty entry list is rejected the same way as a
		// null one.
		if ((logData == null) || (logData.entries == null) || (logData.entries.size() == 0))
		{
			throw new LogServiceException(BpcErrorCode.VALIDATION_MISSING_INPUT, "No data to log given");
		}
		else
		{
			if (async)
			{
				// In async mode any failure is only logged and the task yields null. The caller
				// never sees the task, so it cannot learn whether the write succeeded.
				final FutureTask< LogDataResult > logDataFutureTask = new FutureTask< >(new Callable< LogDataResult >()
				{
					@Override
					public LogDataResult call()
					{
						try
						{
							return LogServiceModule.this.logData(moduleInstance, logData);
						} catch (final Exception ex)
						{
							LOG.log(Level.SEVERE, ex.getMessage(), ex);
						}
						return null;
					}
				});
				this.loggingExecutorService.execute(logDataFutureTask);
			}
			else
				this.logData(moduleInstance, logData);
		}
	}

	/**
	 * Log the given data in given module instance.
	 *
	 * @param moduleInstance The module configuration in which the data should be logged.
	 * @param logData The data which should be logged.
	 * @return The result object for the web service.
	 * @throws LogServiceException
	 */
	private LogDataResult logData(final LogServiceModuleInstance moduleInstance, final LogData logData)
			throws LogServiceException
	{
		LOG.info("logData moduleInstance=" + moduleInstance + ", logData=...");
		LOG.fine("ES logging enabled:" + moduleInstance.isOpenSearchLoggingEnabled());
		LOG.fine("DB logging enabled:" + moduleInstance.isDatabaseLoggingEnabled());

		// One timestamp is taken up front so the database write and the OpenSearch write record
		// the same time for the same call.
		final ZonedDateTime currentDateTime = ZonedDateTime.now();
		// The database is written first and synchronously. If it throws, the OpenSearch write is
		// never attempted.
		if (moduleInstance.isDatabaseLoggingEnabled())
		{
			final LogService logService = this.createDatabaseLogService(moduleInstance);
			logService.logData(moduleInstance, currentDateTime, logData);
		}

		if (moduleInstance.isOpenSearchLoggingEnabled())
		{
			final LogService logService = this.createOpenSearchLogService();

			final FutureTask< Exception > informClientsFutureTask = logService.logData(moduleInstance, currentDateTime,
					logData);
			// A null task means the OpenSearch log service has nothing to inform clients about.
			// Otherwise the task runs later on the logging thread, and this method returns without
			// waiting for it.
			if (informClientsFutureTask != null)
				this.loggingExecutorService.execute(informClientsFutureTask);
		}

		// The result carries no data. In async mode it is not returned to anyone.
		return new LogDataResult();
	}

	/**
	 * Get all log services which use the target index aliases as the index aliases.
	 *
	 * @param aliases The aliases to search for.
	 * @return A list of all log services which use the target index aliases.
	 * @throws LogServiceSettingsException
	 */
	public List< LogServiceModuleInstance > getLogServicesUsingTargetIndexAliases(final Set< String > aliases)
			throws LogServiceSettingsException
	{
		final List< LogServiceModuleInstance > result = new ArrayList< >();

		// Loop through all instances to find instances with OpenSearch.
		for (final ModuleInstance moduleInstance : this.getModuleInstances().values())
		{
			final LogServiceModuleInstance logServiceModuleInstance = (LogServiceModuleInstance) moduleInstance;
			// Only instances with OpenSearch logging are considered; database-only instances never
			// appear in the result.
			if (logServiceModuleInstance.isOpenSearchLoggingEnabled())
			{
				final LogServiceModuleInstance.OpenSearchConfig openSearchConfig = logServiceModuleInstance.getOpenSearchConfig();
				if (openSearchConfig != null)
				{
					boolean found = false;

					// A parent or child without an index name is skipped. An instance whose parent
					// and child both match is added only once.
					if (openSearchConfig.parent != null && !StringUtil.isNullOrEmpty(openSearchConfig.parent.index))
					{
						if (aliases.contains(openSearchConfig.parent.index))
							found = true;
					}
					if (openSearchConfig.child != null && !StringUtil.isNullOrEmpty(openSearchConfig.child.index))
					{
						if (aliases.contains(openSearchConfig.child.index))
							found = true;
					}

					if (found)
						result.add(logServiceModuleInstance);
				}
			}
		}

		return result;
	}

	/**
	 * Send updated settings to OpenSearch such that they become known by in OpenSearch.
	 *
	 * @param logServiceModuleInstance The log service module instance to update.
	 */
	public void updateOpenSearchIndexMappings(final LogServiceModuleInstance logServiceModuleInstance)
	{
		LOG.info("updateOpenSearchIndexMappings logServiceModuleInstance=...");
		try
		{
			// Every failure, including missing services, is only logged, so the caller continues
			// even when the mapping was not updated.
			final OpenSearchLogService openSearchLogService = this.createOpenSearchLogService();
			openSearchLogService.updateOpenSearchIndexMappings(logServiceModuleInstance);
		} catch (final Exception ex)
		{
			LOG.log(Level.SEVERE, "Failed to update the OpenSearch index mapping of the log service module instance: "
					+ logServiceModuleInstance, ex);
		}
	}

	/**
	 * Get the logged data from given log service instance.
	 *
	 * @param logServiceModuleInstance The log service to get the data from.
	 * @param timeZoneId The time zone id to use.
	 * @param start The record offset.
	 * @param limit The amount of records to retrieve.
	 * @param parentQuery The query to use.
	 * @param parentFilter The filter to use.
	 * @param parentSort The sort expression to use.
	 * @param childSort The sort expression to use.
	 * @param addChilds Should also child data be retrieved.
	 * @return The found data or null.
	 * @throws LogServiceException
	 */
	public LogData getLogData(final LogServiceModuleInstance logServiceModuleInstance, final String timeZoneId,
			final Integer start, final Integer limit, final String parentQuery, final String parentFilter,
			final String parentSort, final String childSort, final boolean addChilds) throws LogServiceException
	{
		LOG.info("getLogData logServiceModuleInstance=..., timeZoneId=" + timeZoneId + ", start=" + start + ", limit=" + limit
				+ ", parentQuery=" + parentQuery + ", parentFilter=" + parentFilter + ", parentSort=" + parentSort + ", childSort="
				+ childSort + ", addChilds=" + addChilds);
		// When both kinds of logging are enabled, reads come from OpenSearch only. The result is
		// null when neither is enabled.
		if (logServiceModuleInstance.isOpenSearchLoggingEnabled())
		{
			final LogService logService = this.createOpenSearchLogService();
			return logService
					.getLogData(this, logServiceModuleInstance, timeZoneId, start, limit, parentQuery, parentFilter, parentSort,
							childSort, addChilds);
		}
		else if (logServiceModuleInstance.isDatabaseLoggingEnabled())
		{
			final LogService logService = this.createDatabaseLogService(logServiceModuleInstance);
			return logService
					.getLogData(this, logServiceModuleInstance, timeZoneId, start, limit, parentQuery, parentFilter, parentSort,
							childSort, addChilds);
		}
		else
			return null;
	}

	/**
	 * Get the logged data from given log service instance.
	 *
	 * @param logServiceModuleInstance The log service to get the data from.
	 * @param parentId The PK id of the parent data.
	 * @return The found data or null.
	 * @throws LogServiceException
	 */
	public LogData getLogData(final LogServiceModuleInstance logServiceModuleInstance, final String parentId)
			throws LogServiceException
	{
		LOG.info("getLogData logServiceModuleInstance=..., parentId=" + parentId);
		// Reads follow the same order as the query variant above: OpenSearch first, then the
		// database, and null when neither is enabled.
		if (logServiceModuleInstance.isOpenSearchLoggingEnabled())
		{
			final LogService logService = this.createOpenSearchLogService();
			return logService.getLogData(logServiceModuleInstance, parentId);
		}
		else if (logServiceModuleInstance.isDatabaseLoggingEnabled())
		{
			final LogService logService = this.createDatabaseLogService(logServiceModuleInstance);
			return logService.getLogData(logServiceModuleInstance, parentId);
		}
		else
			return null;
	}

	/**
	 * Get the logged data from given log service instance.
	 *
	 * @param logServiceModuleInstance The log service to get the data from.
	 * @param parentId The PK id of the parent data.
	 * @param childId The PK id of the child data.
	 * @return The found data or null.
	 * @throws LogServiceException
	 */
	public LogData getLogData(final LogServiceModuleInstance logServiceModuleInstance, final String parentId, final String childId)
			throws LogServiceException
	{
		LOG.info("getLogData logServiceModuleInstance=..., parentId=" + parentId + ", childId=" + childId);
		// Reads follow the same order as the query variant above: OpenSearch first, then the
		// database, and null when neither is enabled.
		if (logServiceModuleInstance.isOpenSearchLoggingEnabled())
		{
			final LogService logService = this.createOpenSearchLogService();
			return logService.getLogData(logServiceModuleInstance, parentId, childId);
		}
		else if (logServiceModuleInstance.isDatabaseLoggingEnabled())
		{
			final LogService logService = this.createDatabaseLogService(logServiceModuleInstance);
			return logService.getLogData(logServiceModuleInstance, parentId, childId);
		}
		else
			return null;
	}

	/**
	 * Event handler for the {@link EventRegistration#forBackendModuleLoadedEvents} event.
	 */
	private class LogServiceModuleLoadedEventHandler extends AbstractBackendModuleLoadedEventHandler
	{
		@Override
		public void processLoadedModule(final de.solnotor.bpc.api.Module module)
		{
			LOG.info(this.getClass().getSimpleName() + ".processLoadedModule module=...");
			LogServiceModule.this.restartBackupJobs();
		}
	}

	/**
	 * Checks whether the log services indices are touched by an index restore job.
	 *
	 * @param logServiceModuleInstance The log service module instance to check the indices for.
	 * @return True if the indices are temporary unavailable.
	 * @throws LogServiceSettingsException
	 */
	public boolean areUsedIndicesTemporaryUnavailable(final LogServiceModuleInstance logServiceModuleInstance)
			throws LogServiceSettingsException
	{
		// A null instance, or one without OpenSearch logging, is never reported as unavailable.
		if (logServiceModuleInstance != null && logServiceModuleInstance.isOpenSearchLoggingEnabled())
		{
			final LogServiceModuleInstance.OpenSearchConfig openSearchConfig = logServiceModuleInstance.getOpenSearchConfig();

			// The restore event handlers change this plain HashSet from event threads, so every
			// read and write of it goes through this lock.
			synchronized (INDICES_TEMPORARY_UNAVAILABLE_LOCK)
			{
				if (openSearchConfig.parent != null && this.indicesTemporaryUnavailable.contains(openSearchConfig.parent.index))
					return true;
				else if (openSearchConfig.child != null && this.indicesTemporaryUnavailable.contains(openSearchConfig.child.index))
					return true;
			}
		}

		return false;
	}

	/**
	 * Event handler for the start of an index restore from a backup.
	 */
	private class IndexBackupRestoreStartEventHandler extends AbstractEventHandler
	{
		@Override
		protected void processEvent(final Event event)
		{
			LOG.info(this.getClass().getSimpleName() + ".processEvent event=...");
			if (event != null)
			{
				final Object aliases = event.getProperty("aliases");
				// Properties that are not a List are ignored. Start and done events must carry the
				// same aliases, or the remaining aliases stay marked as unavailable.
				if (aliases instanceof List)
				{
					synchronized (INDICES_TEMPORARY_UNAVAILABLE_LOCK)
					{
						// Add the aliases to the list of indices which are temporary unavailable.
						LogServiceModule.this.indicesTemporaryUnavailable.addAll((List< String >) aliases);
					}
				}
			}
		}
	}

	/**
	 * Event handler for the end of an index restore from a backup.
	 */
	private class IndexBackupRestoreDoneEventHandler extends AbstractEventHandler
	{
		@Override
		protected void processEvent(final Event event)
		{
			LOG.info(this.getClass().getSimpleName() + ".processEvent event=...");
			if (event != null)
			{
				final Object aliases = event.getProperty("aliases");
				if (aliases instanceof List)
				{
					synchronized (INDICES_TEMPORARY_UNAVAILABLE_LOCK)
					{
						// Remove the aliases from the list of indices which are temporary unavailable.
						LogServiceModule.this.indicesTemporaryUnavailable.removeAll((List< String >) aliases);
					}
				}
			}
		}
	}

	/**
	 * Keeps the default backup setting current when it changes in the "_core" module.
	 */
	private class DefaultLogServiceIndicesBackupSettingUpdatedEventHandler extends AbstractSettingUpdatedEventHandler
	{
		@Override
		public void processSetting(Setting setting)
		{
			LOG.info(this.getClass().getSimpleName() + ".processSetting setting=...");
			// Existing backup jobs keep their schedule here. The new setting takes effect when
			// restartBackupJobs or restartBackupJob runs next.
			LogServiceModule.this.defaultLogServiceIndicesBackupSetting = setting;
		}
	}
}
