/*
 * Reports a request for a data source name that is not known, under DATA_SOURCE_NOT_FOUND.
 */
package de.solnotor.bpc.api.db.exception;

import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.BpcException;

import java.util.Map;

public class DataSourceNotFoundException extends BpcException {

    public DataSourceNotFoundException(String dataSourceName) {
        // The cause is null, and String.valueOf keeps a null name out of Map.of.
        super(BpcErrorCode.DATA_SOURCE_NOT_FOUND, "There is no data source '${dataSourceName}'.", Map.of("dataSourceName", String.valueOf(dataSourceName)), null);
    }
}
