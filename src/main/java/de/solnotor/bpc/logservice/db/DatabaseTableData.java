package de.solnotor.bpc.logservice.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;

/**
 * The column types (java.sql.Types) of a table, read from the connection's metadata; column names
 * match ignoring case.
 */
public class DatabaseTableData {

    private final TableNameExtractor tableNameExtractor;
    private final Map<String, Integer> columnTypes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public DatabaseTableData(String tableName, Connection conn) throws SQLException {
        this.tableNameExtractor = new TableNameExtractor(tableName);
        DatabaseMetaData metaData = conn.getMetaData();
        String table = tableNameExtractor.getTableName();
        // the metadata matches names as the database stores them
        for (String name : new String[] { table, table.toLowerCase(), table.toUpperCase() }) {
            try (ResultSet columns = metaData.getColumns(null, tableNameExtractor.getSchemaName(), name, null)) {
                while (columns.next()) {
                    columnTypes.put(columns.getString("COLUMN_NAME"), columns.getInt("DATA_TYPE"));
                }
            }
            if (!columnTypes.isEmpty()) {
                break;
            }
        }
    }

    /**
     * @throws NullPointerException when the table has no such column
     */
    public int getTableColumnType(String columnName) {
        return columnTypes.get(columnName);
    }

    public TableNameExtractor getTableNameExtractor() {
        return tableNameExtractor;
    }
}
