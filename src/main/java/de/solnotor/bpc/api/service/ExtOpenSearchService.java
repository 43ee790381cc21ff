package de.solnotor.bpc.api.service;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;

/**
 * Index operations done on behalf of a user, who is named in the audit log.
 */
public interface ExtOpenSearchService {

    /** False when the index was not deleted. */
    boolean deleteIndex(String indexName, UserSession userSession) throws OpenSearchRelatedException;
}
