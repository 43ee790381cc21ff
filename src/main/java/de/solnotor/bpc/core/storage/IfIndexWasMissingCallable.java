/*
 * Callback that receives the name of a newly created store index and may fail with the OpenSearch,
 * service or module exceptions it declares.
 */
package de.solnotor.bpc.core.storage;

import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

/**
 * Runs once a missing store index has been created.
 */
@FunctionalInterface
public interface IfIndexWasMissingCallable {

    void doSomethingWithTheMissingIndex(String indexName) throws OpenSearchRelatedException, ServiceNotFoundException, ModuleNotFoundException;
}
