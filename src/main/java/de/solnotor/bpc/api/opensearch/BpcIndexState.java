package de.solnotor.bpc.api.opensearch;

import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

/**
 * The state of the index behind one alias: whether it has been prepared for use.
 */
public interface BpcIndexState {

    /**
     * Makes sure the index exists; the callable runs only when neither an index nor an alias of
     * that name exists. Concurrent callers wait for one another, so the index is created once.
     */
    void prepareUsing(BpcIndexCreateCallable createCallable) throws OpenSearchRelatedException, ServiceNotFoundException, ModuleNotFoundException;

    /**
     * True while the index is prepared and still exists.
     */
    boolean isValid();

    /**
     * Forgets the preparation, so the next prepareUsing checks the index again.
     */
    void reset();

    void destroy();
}
