/*
 * Manages backup jobs by identifier together with one in-memory Quartz scheduler owned by this
 * instance. A change to the setting replaces every job that came from the setting, while
 * scheduleBackupJobWithSettings replaces any job with the same identifier. When a trigger fires,
 * Quartz runs ScheduledBackup, which finds this instance in the scheduler context and hands the
 * identifier to the BackupManager service. Every method that reads or changes the job map locks
 * this instance, and destroy shuts everything down.
 */
package de.solnotor.bpc.core.backup;

import de.solnotor.bpc.api.AbstractSettingUpdatedEventHandler;
import de.solnotor.bpc.api.BackupJobInfo;
import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.BackupSetting;
import de.solnotor.bpc.api.BackupSettingFactory;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.backup.BackupJob;
import de.solnotor.bpc.util.QuartzUtil;

import org.osgi.framework.BundleContext;
import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The backup jobs: those of the _core setting backupJobs ({"<id>": {"indicesToBackup": [...],
 * "cronExpression": "..."}}, kept current with the setting) and those scheduled by other modules.
 * A job with a cron expression runs on a Quartz scheduler.
 */
public class BackupJobs {

    private static final Logger LOG = Logger.getLogger(BackupJobs.class.getName());

    public static final String SETTING_BACKUP_JOBS = "backupJobs";

    private final BpcServicesTracker<BackupManager> backupManagerTracker;
    private final EventRegistration eventRegistration;
    /**
     * Insertion order is kept, so getBackupJobs lists jobs in the order they were scheduled; a
     * replaced job is removed first and so moves to the end.
     */
    private final Map<String, BackupJobImpl> jobs = new LinkedHashMap<>();
    /**
     * Records which identifiers came from the setting, so the next update removes exactly those
     * and leaves jobs scheduled by modules under other identifiers alone.
     */
    private final Set<String> identifiersFromSetting = new HashSet<>();
    private final Scheduler scheduler;

    public BackupJobs(BundleContext bundleContext) {
        backupManagerTracker = new BpcServicesTracker<>(bundleContext, BackupManager.class);
        try {
            // The identity hash gives each BackupJobs instance a distinct scheduler name.
            scheduler = QuartzUtil.newRamScheduler("bpc-backup-jobs-" + System.identityHashCode(this), 1);
            // Registered before start so that no fired job can miss it in the context.
            scheduler.getContext().put(BackupJobs.class.getName(), this);
            scheduler.start();
        } catch (SchedulerException ex) {
            // A scheduler that cannot start makes construction fail instead of leaving an instance
            // that cannot schedule jobs.
            throw new IllegalStateException("The backup job scheduler does not start.", ex);
        }
        eventRegistration = new EventRegistration(bundleContext);
        eventRegistration.forModuleUpdatedEvents("_core", SETTING_BACKUP_JOBS, new AbstractSettingUpdatedEventHandler() {
            @Override
            public void processSetting(Setting setting) {
                // An absent setting value gives an empty map, which deletes every job that came
                // from the setting.
                applyBackupJobsSetting(setting.getSettingValue().asMap(Map.of()));
            }
        });
    }

    @SuppressWarnings("unchecked")
    private synchronized void applyBackupJobsSetting(Map<String, Object> definitions) {
        for (String identifier : identifiersFromSetting) {
            deleteBackupJob(identifier);
        }
        identifiersFromSetting.clear();
        definitions.forEach((identifier, definition) -> {
            scheduleBackupJobWithSettings(identifier, BackupSettingFactory.createFrom((Map<String, Object>) definition));
            identifiersFromSetting.add(identifier);
        });
    }

    public synchronized void scheduleBackupJobWithSettings(String identifier, BackupSetting backupSetting) {
        // Removing any existing job first frees the Quartz job key; scheduleJob would otherwise
        // throw ObjectAlreadyExistsException for a duplicate identifier.
        deleteBackupJob(identifier);
        BackupJobImpl job = new BackupJobImpl(identifier, backupSetting);
        // The job is kept even without a cron expression or when scheduling fails, so it can still
        // be fetched and run on demand, with scheduled left false.
        jobs.put(identifier, job);
        if (backupSetting.getCronExpression() != null && !backupSetting.getCronExpression().isBlank()) {
            try {
                // The job key is the bare identifier, which is the same key stopBackupJob deletes;
                // the identifier also goes into the job data for ScheduledBackup.
                scheduler.scheduleJob(JobBuilder.newJob(ScheduledBackup.class).withIdentity(identifier).usingJobData("identifier", identifier).build(),
                        TriggerBuilder.newTrigger().withSchedule(CronScheduleBuilder.cronSchedule(backupSetting.getCronExpression())).build());
                job.scheduled = true;
            } catch (SchedulerException | RuntimeException ex) {
                LOG.log(Level.SEVERE, "Failed to schedule the backup job " + identifier, ex);
            }
        }
    }

    public synchronized BackupJob getBackupJob(String identifier) {
        return jobs.get(identifier);
    }

    public synchronized List<BackupJobInfo> getBackupJobs() {
        return new ArrayList<>(jobs.values());
    }

    public synchronized Set<String> getIdentifiersOfBackupJobs() {
        // Returns a sorted copy, so callers can iterate it without holding the lock.
        return new TreeSet<>(jobs.keySet());
    }

    public synchronized Set<String> getIdentifiersOfScheduledBackupJobs() {
        Set<String> scheduled = new TreeSet<>();
        jobs.values().stream().filter(BackupJobImpl::isScheduled).forEach(job -> scheduled.add(job.getIdentifier()));
        return scheduled;
    }

    public int getNumberOfScheduledBackupJobs() {
        // Not synchronized itself, but it reads a snapshot taken under the lock.
        return getIdentifiersOfScheduledBackupJobs().size();
    }

    /** Unschedules the job; it stays known and can still be run. */
    public synchronized void stopBackupJob(String identifier) {
        BackupJobImpl job = jobs.get(identifier);
        if (job != null && job.scheduled) {
            try {
                scheduler.deleteJob(JobKey.jobKey(identifier));
            } catch (SchedulerException ex) {
                LOG.log(Level.SEVERE, "Failed to stop the backup job " + identifier, ex);
            }
            // The flag is cleared even if deleteJob failed, so the job reads as unscheduled either
            // way.
            job.scheduled = false;
        }
    }

    public synchronized void stopBackupJobsWithPrefix(String prefix) {
        // Iterates over a copy of the keys. The matching jobs are unscheduled but stay in the map.
        for (String identifier : new ArrayList<>(jobs.keySet())) {
            if (identifier.startsWith(prefix)) {
                stopBackupJob(identifier);
            }
        }
    }

    public synchronized void deleteBackupJob(String identifier) {
        // Stop has to run first because it looks the job up in the map that the next line removes
        // it from.
        stopBackupJob(identifier);
        jobs.remove(identifier);
    }

    public void destroy() {
        // The event handler is unregistered first, so a late setting update cannot schedule onto a
        // stopped scheduler; shutdown(false) does not wait for running jobs.
        eventRegistration.unregisterAllEventHandler();
        try {
            scheduler.shutdown(false);
        } catch (SchedulerException ex) {
            LOG.log(Level.WARNING, "Failed to stop the backup job scheduler.", ex);
        }
        BpcServicesTracker.stopAll(this);
    }

    /** Runs a job at its time; the scheduler finds its BackupJobs in its context. */
    void runScheduled(String identifier) {
        try {
            // Every failure, including a missing BackupManager service, is caught and logged so
            // the scheduled job itself does not fail.
            backupManagerTracker.getService().createBackupUsingBackupJob(identifier);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "The backup job " + identifier + " failed.", ex);
        }
    }

    public static class ScheduledBackup implements Job {
        @Override
        public void execute(JobExecutionContext context) {
            try {
                ((BackupJobs) context.getScheduler().getContext().get(BackupJobs.class.getName())).runScheduled(context.getMergedJobDataMap().getString("identifier"));
            } catch (SchedulerException ex) {
                LOG.log(Level.SEVERE, "A scheduled backup found no backup jobs.", ex);
            }
        }
    }

    private static class BackupJobImpl implements BackupJob {

        private final String identifier;
        private final BackupSetting backupSetting;
        /**
         * Volatile because job objects leave the lock through getBackupJob and getBackupJobs, and
         * their fields may be read or written on other threads.
         */
        private volatile boolean scheduled;
        private volatile long timestampOfLatestBackup;

        BackupJobImpl(String identifier, BackupSetting backupSetting) {
            this.identifier = identifier;
            this.backupSetting = backupSetting;
        }

        @Override
        public String getIdentifier() {
            return identifier;
        }

        @Override
        public boolean isScheduled() {
            return scheduled;
        }

        @Override
        public BackupSetting getBackupSetting() {
            return backupSetting;
        }

        /** The identifier in the characters snapshot names allow, and the time. */
        @Override
        public String getNewSnapshotName() {
            // For example, "Daily Backup" becomes "daily backup", the space turns into "-", and
            // the result is "daily-backup-" followed by the current milliseconds; toLowerCase uses
            // the default locale.
            return identifier.toLowerCase().replaceAll("[^a-z0-9_-]", "-") + "-" + System.currentTimeMillis();
        }

        @Override
        public void setTimestampOfLatestBackup(long timestampInMillis) {
            timestampOfLatestBackup = timestampInMillis;
        }
    }
}
