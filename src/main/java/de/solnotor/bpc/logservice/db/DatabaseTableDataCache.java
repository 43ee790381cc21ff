/*
 * Reads each table's column types at most once per data source and table name and reuses them on
 * later calls.
 */
package de.solnotor.bpc.logservice.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the table data per data source and table once read.
 */
public class DatabaseTableDataCache {

    private final Map<String, DatabaseTableData> tableData = new ConcurrentHashMap<>();

    public DatabaseTableData getDatabaseTableData(String dataSourceName, String tableName, Connection conn) throws SQLException {
        // The key joins both names, for example "logDs" and "log.parent" give "logDs/log.parent".
        String key = dataSourceName + "/" + tableName;
        DatabaseTableData data = tableData.get(key);
        // Only a first lookup reads metadata through conn; later calls return the stored data and
        // do not use conn.
        if (data == null) {
            data = new DatabaseTableData(tableName, conn);
            tableData.put(key, data);
        }
        return data;
    }
}
