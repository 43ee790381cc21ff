/*
 * Tracks replication jobs by instance id and starts or stops them as OSGi events arrive: the
 * loaded event rebuilds all jobs, an instance event rebuilds one, and maintenance or server mode
 * changes start or stop every job. Starting a job first stops its old schedule, stores and
 * initializes it, registers this manager as its callback, schedules its repeating runs on a
 * two-thread executor and, when enabled, its tail sync as a Quartz job keyed by the job id. The
 * methods touching jobs and scheduledRuns are synchronized on this instance, so event threads and
 * callers see one consistent set.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.AbstractBackendModuleLoadedAndAutoCreateModuleInstancesDoneEventHandler;
import de.solnotor.bpc.api.AbstractEventHandler;
import de.solnotor.bpc.api.AbstractMaintenanceModeAcknowledgeEventHandler;
import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.PercolatorsManager;
import de.solnotor.bpc.api.PercolatorsProcessor;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.replicator.tailsync.TailSyncTask;
import de.solnotor.bpc.util.QuartzUtil;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;

/**
 * Keeps one ReplicationJob per instance of the replication module. On the master server outside
 * maintenance mode each job runs again intervalInSeconds after its previous run, and its enabled
 * tail sync runs by its cron expression on a Quartz scheduler. Finished runs and tail syncs tell
 * the clients what the percolators of the target index matched.
 */
public class ReplicationManagerImpl implements ReplicationManager, ReplicationJobCallback, BpcService {

    private static final Logger LOG = Logger.getLogger(ReplicationManagerImpl.class.getName());

    private final BundleContext bundleContext;
    private final BpcServicesTracker<ModuleManager> moduleManagerTracker;
    private final BpcServicesTracker<PercolatorsManager> percolatorsManagerTracker;
    private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
    private final EventRegistration eventRegistration;
    private final ScheduledExecutorService executorService;
    private final Scheduler tailSyncScheduler;
    /**
     * Keyed by job id; insertion order fixes the order in which startOrStopAllJobs handles the
     * jobs.
     */
    private final Map<String, ReplicationJob> jobs = new LinkedHashMap<>();
    /**
     * The handle of each job's repeating run; a job that was never started, or was stopped, has no
     * entry.
     */
    private final Map<String, ScheduledFuture<?>> scheduledRuns = new HashMap<>();

    public ReplicationManagerImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        this.moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        this.percolatorsManagerTracker = new BpcServicesTracker<>(bundleContext, PercolatorsManager.class);
        this.openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
        // Two threads, so at most two jobs run at the same moment; scheduleWithFixedDelay never
        // lets one job's runs overlap.
        this.executorService = Executors.newScheduledThreadPool(2, new ThreadFactoryWithNamePrefix("bpc-core-replication"));
        try {
            // The identity hash code gives each manager its own scheduler name; the scheduler is
            // started here so triggers scheduled later can fire.
            this.tailSyncScheduler = QuartzUtil.newRamScheduler("bpc-replication-tailsync-" + System.identityHashCode(this), 2);
            this.tailSyncScheduler.start();
        } catch (SchedulerException ex) {
            // A scheduler that cannot start makes the constructor fail, so no manager exists
            // without one.
            throw new IllegalStateException("The tail sync scheduler does not start.", ex);
        }
        this.eventRegistration = new EventRegistration(bundleContext);
        eventRegistration.forBackendModuleLoadedAndAutoCreateModuleInstancesDoneEvents(ReplicationModule.MODULE_ID, new AbstractBackendModuleLoadedAndAutoCreateModuleInstancesDoneEventHandler() {
            @Override
            public void processModule(Module module) {
                // Once the module and its auto-created instances are loaded, all jobs are rebuilt
                // from its instances.
                loadJobs((InstantiableModule) module);
            }
        });
        eventRegistration.forModuleInstanceEvents(ReplicationModule.MODULE_ID, new AbstractEventHandler() {
            @Override
            protected void processEvent(Event event) {
                // Any instance event of the module reloads only the job named by moduleInstanceId.
                reloadJob((String) event.getProperty("moduleInstanceId"));
            }
        });
        eventRegistration.forMaintenanceModeAcknowledgeEvents(new AbstractMaintenanceModeAcknowledgeEventHandler(bundleContext, ReplicationModule.MODULE_ID) {
            @Override
            public void processNewMaintenanceMode(boolean maintenanceModeEnabled) {
                // Jobs run only outside maintenance mode and on the master server.
                startOrStopAllJobs(!maintenanceModeEnabled && isMasterServer());
            }
        });
        eventRegistration.forServerModeChangedEvents(new AbstractEventHandler() {
            @Override
            protected void processEvent(Event event) {
                // Here the new server mode comes from the event, while maintenance mode is asked
                // of the core module.
                startOrStopAllJobs("master".equals(event.getProperty("serverMode")) && !isMaintenanceModeEnabled());
            }
        });
    }

    @Override
    public synchronized Collection<ReplicationJob> getJobs() {
        // A copy, so callers can iterate while jobs are replaced.
        return new ArrayList<>(jobs.values());
    }

    @Override
    public synchronized ReplicationJob getReplicationJobById(String replicationJobId) throws ReplicationJobNotFoundException {
        ReplicationJob job = jobs.get(replicationJobId);
        if (job == null) {
            throw new ReplicationJobNotFoundException(replicationJobId);
        }
        return job;
    }

    @Override
    public synchronized List<ReplicationJob> getJobsUsingTargetIndexAliases(Set<String> aliases) {
        List<ReplicationJob> result = new ArrayList<>();
        for (ReplicationJob job : jobs.values()) {
            // Only each job's configured index name is compared with the given aliases.
            if (aliases.contains(job.getTarget().getIndex())) {
                result.add(job);
            }
        }
        return result;
    }

    @Override
    public synchronized void stopReplicationJob(String replicationJobId) {
        LOG.info("stopReplicationJob " + replicationJobId);
        // The future is removed but the job stays in jobs; cancel(false) lets a run in progress
        // finish and only prevents further runs.
        ScheduledFuture<?> scheduledRun = scheduledRuns.remove(replicationJobId);
        if (scheduledRun != null) {
            scheduledRun.cancel(false);
        }
        try {
            // interrupt reaches a tail sync currently executing, deleteJob removes its trigger; a
            // failure is only logged, so the job below is still destroyed.
            tailSyncScheduler.interrupt(JobKey.jobKey(replicationJobId));
            tailSyncScheduler.deleteJob(JobKey.jobKey(replicationJobId));
        } catch (SchedulerException ex) {
            LOG.log(Level.WARNING, "Failed to stop the tail sync of the replication job " + replicationJobId, ex);
        }
        ReplicationJob job = jobs.get(replicationJobId);
        if (job != null) {
            // Runs even when nothing was scheduled, e.g. for jobs stopped by
            // startOrStopAllJobs(false).
            job.destroy();
        }
    }

    @Override
    public synchronized void startReplicationJob(ReplicationJob replicationJob) {
        LOG.info("startReplicationJob " + replicationJob.getId());
        // Stopping first destroys the job stored under this id, which may be this same object,
        // before it is initialized again, so a restart never leaves two schedules.
        stopReplicationJob(replicationJob.getId());
        jobs.put(replicationJob.getId(), replicationJob);
        replicationJob.initialize(bundleContext);
        replicationJob.setCallback(this);
        // Initial delay 0 starts the first run at once; each next run starts intervalInSeconds
        // after the previous ends, e.g. 60 with a 15 s run gives starts 75 s apart.
        scheduledRuns.put(replicationJob.getId(), executorService.scheduleWithFixedDelay(replicationJob, 0, replicationJob.getSettings().getIntervalInSeconds(), TimeUnit.SECONDS));
        // A bad cron expression makes cronSchedule throw a RuntimeException, caught below, so the
        // regular runs stay scheduled without the tail sync.
        if (replicationJob.getTailSync().isEnabled()) {
            try {
                JobDataMap jobDataMap = new JobDataMap();
                jobDataMap.put("replicationJob", replicationJob);
                jobDataMap.put("callback", this);
                // The identity is the job id, the same key stopReplicationJob interrupts and
                // deletes; the job and this callback reach TailSyncTask through the data map.
                tailSyncScheduler.scheduleJob(JobBuilder.newJob(TailSyncTask.class).withIdentity(replicationJob.getId()).usingJobData(jobDataMap).build(),
                        TriggerBuilder.newTrigger().withSchedule(CronScheduleBuilder.cronSchedule(replicationJob.getTailSync().getCronExpression())).build());
            } catch (SchedulerException | RuntimeException ex) {
                LOG.log(Level.SEVERE, "Failed to schedule the tail sync of the replication job " + replicationJob.getId(), ex);
            }
        }
    }

    @Override
    public void onFinished(String kind, ReplicationJob replicationJob, PercolatorsProcessor percolatorsProcessor) {
        try {
            // A failed service lookup or notification is only logged, so the finished run or tail
            // sync is not affected.
            percolatorsManagerTracker.getService().informClientsAboutReplicatedData(openSearchServiceTracker.getService(), replicationJob.getTarget().getIndex(), percolatorsProcessor);
        } catch (Exception ex) {
            LOG.log(Level.WARNING, replicationJob.getId() + ": Failed to inform the clients after the " + kind, ex);
        }
    }

    /** The jobs of all instances of the module, replacing the ones known so far. */
    private synchronized void loadJobs(InstantiableModule module) {
        // Every old job is stopped and destroyed before the map is cleared, so no schedule
        // survives for a job no longer held.
        for (String jobId : new ArrayList<>(jobs.keySet())) {
            stopReplicationJob(jobId);
        }
        jobs.clear();
        for (ModuleInstance instance : module.getModuleInstances().values()) {
            // Jobs are only built here; the call below decides whether they are started.
            jobs.put(instance.getModuleId(), new ReplicationJob(bundleContext, instance.getModuleId(), instance.getConfiguration()));
        }
        startOrStopAllJobs(isMasterServer() && !isMaintenanceModeEnabled());
    }

    /** The job of a created or changed instance is built again; the one of a deleted instance goes. */
    private synchronized void reloadJob(String instanceId) {
        // An existing job is stopped before removal so its runs and tail sync end even if
        // rebuilding fails below.
        if (jobs.containsKey(instanceId)) {
            stopReplicationJob(instanceId);
            jobs.remove(instanceId);
        }
        try {
            ModuleInstance instance = ((InstantiableModule) moduleManagerTracker.getService().getModuleById(ReplicationModule.MODULE_ID)).getModuleInstance(instanceId);
            // A null instance, as for a deleted one, leaves no job under this id.
            if (instance != null) {
                ReplicationJob job = new ReplicationJob(bundleContext, instanceId, instance.getConfiguration());
                jobs.put(instanceId, job);
                // Off the master or in maintenance mode the job is kept unscheduled, so a later
                // startOrStopAllJobs(true) starts it.
                if (isMasterServer() && !isMaintenanceModeEnabled()) {
                    startReplicationJob(job);
                }
            }
        } catch (Exception ex) {
            // Any failure, including the cast or the module manager lookup, leaves this id without
            // a job, since the old one was already removed.
            LOG.log(Level.SEVERE, "Failed to build the replication job " + instanceId, ex);
        }
    }

    private synchronized void startOrStopAllJobs(boolean start) {
        // Works on a copy because startReplicationJob puts each job back into jobs while the loop
        // runs.
        for (ReplicationJob job : new ArrayList<>(jobs.values())) {
            if (start) {
                // startReplicationJob stops any earlier schedule itself, so true also restarts
                // jobs already running.
                startReplicationJob(job);
            } else {
                stopReplicationJob(job.getId());
            }
        }
    }

    private boolean isMasterServer() {
        try {
            return moduleManagerTracker.getService().getModuleByClass(CoreModule.class).isMasterServer();
        } catch (Exception ex) {
            // Any exception while asking the core module counts as not master, so no job is
            // started then.
            return false;
        }
    }

    private boolean isMaintenanceModeEnabled() {
        try {
            return moduleManagerTracker.getService().getModuleByClass(CoreModule.class).isMaintenanceModeEnabled();
        } catch (Exception ex) {
            // Any exception counts as maintenance mode off.
            return false;
        }
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        // Handlers are removed first so no event can restart a job during shutdown.
        eventRegistration.unregisterAllEventHandler();
        startOrStopAllJobs(false);
        // shutdownNow interrupts runs in progress after all schedules were cancelled and the jobs
        // destroyed above.
        executorService.shutdownNow();
        try {
            // false: does not wait for running tail syncs to complete.
            tailSyncScheduler.shutdown(false);
        } catch (SchedulerException ex) {
            LOG.log(Level.WARNING, "Failed to stop the tail sync scheduler.", ex);
        }
        BpcServicesTracker.stopAll(this);
    }
}
