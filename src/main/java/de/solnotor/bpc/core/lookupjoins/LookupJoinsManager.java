package de.solnotor.bpc.core.lookupjoins;

import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.opensearch.plugin.dto.IndexOperationDTO;

/**
 * Keeps the joined lookup fields of replication targets and log service indices current.
 */
public interface LookupJoinsManager {

    void handleOpenSearchBpcPluginIndexOperation(IndexOperationDTO indexOperation) throws ServiceNotFoundException;
}
