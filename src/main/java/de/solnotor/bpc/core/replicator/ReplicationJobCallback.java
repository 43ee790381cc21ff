package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.PercolatorsProcessor;

/**
 * Told when a replication run ("replication") or a tail sync ("tailsync") of a job has finished.
 */
public interface ReplicationJobCallback {

    void onFinished(String kind, ReplicationJob replicationJob, PercolatorsProcessor percolatorsProcessor);
}
