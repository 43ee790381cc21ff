package de.solnotor.bpc.core.replicator.logger;

import de.solnotor.bpc.api.exception.OpenSearchRelatedException;

/**
 * Keeps the log data of replication runs.
 */
public interface ReplicationJobsLogService {

    void log(ReplicationJobLogData replicationJobLogData) throws OpenSearchRelatedException;
}
