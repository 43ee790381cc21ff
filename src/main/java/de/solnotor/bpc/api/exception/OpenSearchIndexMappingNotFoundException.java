/*
 * An index without a mapping is reported under the general OpenSearch code 100 and answered as
 * 500.
 */
package de.solnotor.bpc.api.exception;

import java.util.Map;

public class OpenSearchIndexMappingNotFoundException extends BpcException {

    public OpenSearchIndexMappingNotFoundException(String indexName) {
        super(BpcErrorCode.OPENSEARCH_FAILED, "The OpenSearch index '${indexName}' has no mapping.", Map.of("indexName", indexName), null);
    }
}
