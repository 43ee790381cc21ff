/*
 * Tracks whether the index behind one alias has been checked, and created when missing, since the
 * last reset; all methods share the prepared and destroyed flags under the object's lock.
 * prepareUsing does this work once, isValid checks again that the index exists, reset makes the
 * next prepareUsing check again, and destroy ends use for good.
 */
package de.solnotor.bpc.core.opensearch;

import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.BpcIndexCreateCallable;
import de.solnotor.bpc.api.opensearch.BpcIndexState;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.util.logging.Level;
import java.util.logging.Logger;

public class BpcIndexStateImpl implements BpcIndexState {

    private static final Logger LOG = Logger.getLogger(BpcIndexStateImpl.class.getName());

    private final OpenSearchService oss;
    private final String indexAlias;
    private boolean prepared;
    private boolean destroyed;

    public BpcIndexStateImpl(OpenSearchService oss, String indexAlias) {
        this.oss = oss;
        this.indexAlias = indexAlias;
    }

    @Override
    public synchronized void prepareUsing(BpcIndexCreateCallable createCallable)
            throws OpenSearchRelatedException, ServiceNotFoundException, ModuleNotFoundException {
        // After destroy, preparing is refused; reset does not clear destroyed.
        if (destroyed) {
            throw new IllegalStateException("The index state of '" + indexAlias + "' is destroyed.");
        }
        if (!prepared) {
            // The create callable runs only when the alias does not exist, and its result is
            // logged.
            if (!oss.existsIndex(indexAlias)) {
                LOG.info("Creating the missing index '" + indexAlias + "': " + createCallable.createIndex(oss));
            }
            prepared = true;
        }
    }

    @Override
    public synchronized boolean isValid() {
        if (prepared && !destroyed) {
            try {
                // An index deleted in the meantime turns prepared back to false, so the next
                // prepareUsing recreates it; a failed check counts as missing.
                prepared = oss.existsIndex(indexAlias);
            } catch (OpenSearchRelatedException ex) {
                LOG.log(Level.WARNING, "Failed to check the index '" + indexAlias + "'.", ex);
                prepared = false;
            }
        }
        return prepared && !destroyed;
    }

    @Override
    public synchronized void reset() {
        prepared = false;
    }

    @Override
    public synchronized void destroy() {
        prepared = false;
        destroyed = true;
    }
}
