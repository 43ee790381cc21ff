package de.solnotor.bpc.core.lookupjoins;

import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.replicator.ReplicationJobNotFoundException;
import de.solnotor.bpc.opensearch.plugin.dto.IndexOperationDTO;

/**
 * Keeps the joined lookup fields of replication targets and log service indices current.
 */
public interface LookupJoinsManager {

    void clearLookupJoinCaches() throws ServiceNotFoundException;

    void refreshAllLookupJoins() throws InterruptedException, LookupJoinsException, ServiceNotFoundException, OpenSearchRelatedException;

    void refreshLookupJoinsOfReplicationJob(String replicationJobId) throws InterruptedException, ReplicationJobNotFoundException, ServiceNotFoundException, OpenSearchRelatedException;

    void refreshLookupJoinsOfLogService(String logServiceId) throws InterruptedException, ModuleNotFoundException, ModuleInstanceNotFoundException, LookupJoinsException, ServiceNotFoundException, OpenSearchRelatedException;

    /** Rewrites the prefixed lookup fields of the target index's documents whose lookups changed. */
    void refreshLookupJoins(LookupJoinUpdaterData updaterData) throws InterruptedException, ServiceNotFoundException, OpenSearchRelatedException;

    /** Refreshes, in the background, the targets whose lookup joins use one of the changed indices. */
    void handleOpenSearchBpcPluginIndexOperation(IndexOperationDTO indexOperation) throws ServiceNotFoundException;
}
