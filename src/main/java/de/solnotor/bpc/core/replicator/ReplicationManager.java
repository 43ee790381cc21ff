package de.solnotor.bpc.core.replicator;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Runs one replication job per instance of the replication module.
 */
public interface ReplicationManager {

    Collection<ReplicationJob> getJobs();

    ReplicationJob getReplicationJobById(String replicationJobId) throws ReplicationJobNotFoundException;

    /** The jobs whose target index is one of these aliases. */
    List<ReplicationJob> getJobsUsingTargetIndexAliases(Set<String> aliases);

    /** Stops the runs and the tail sync of the job; it stays known. */
    void stopReplicationJob(String replicationJobId);

    /** Schedules the runs and the tail sync of the job. */
    void startReplicationJob(ReplicationJob replicationJob);
}
