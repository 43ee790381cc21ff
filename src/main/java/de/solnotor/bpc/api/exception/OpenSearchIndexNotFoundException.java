/*
 * A missing index is reported under the shared OpenSearch code 100, status 500, with the index
 * named in the message.
 */
package de.solnotor.bpc.api.exception;

import java.util.Map;

public class OpenSearchIndexNotFoundException extends BpcException {

    public OpenSearchIndexNotFoundException(String indexName) {
        super(BpcErrorCode.OPENSEARCH_FAILED, "The OpenSearch index '${indexName}' does not exist.", Map.of("indexName", indexName), null);
    }
}
