package de.solnotor.bpc.core.replicator;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Names the field of a result set column: its label as the database reports it, so the id and
 * last-update columns of the settings name their fields too.
 */
public class DbColumnNamesToOpenSearchFieldNamesConverter {

    public String getFieldName(ResultSetMetaData metaData, int column) throws SQLException {
        return metaData.getColumnLabel(column);
    }
}
