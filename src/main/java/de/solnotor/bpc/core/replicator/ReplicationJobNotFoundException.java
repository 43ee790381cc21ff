/*
 * Exception for an unknown replication job id; the id fills ${replicationJobId} in the message,
 * and String.valueOf turns a null id into "null" instead of letting Map.of reject it.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.exception.BpcException;
import de.solnotor.bpc.core.exception.CoreErrorCode;

import java.util.Map;

public class ReplicationJobNotFoundException extends BpcException {

    public ReplicationJobNotFoundException(String replicationJobId) {
        super(CoreErrorCode.REPLICATION_JOB_NOT_FOUND, "The replication job '${replicationJobId}' does not exist.", Map.of("replicationJobId", String.valueOf(replicationJobId)), null);
    }
}
