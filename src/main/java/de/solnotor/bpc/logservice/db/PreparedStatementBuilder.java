package de.solnotor.bpc.logservice.db;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Builds DELETE, UPDATE and INSERT statements with ? parameters. Columns are written sorted by
 * name, so the same columns give the same SQL text; key columns are matched ignoring case.
 */
public class PreparedStatementBuilder {

    /** The statements are plain SQL; the connection is not needed to build them. */
    public PreparedStatementBuilder(Connection conn) {
    }

    public PreparedStatementData createDeleteStatement(String table, Map<String, Object> keyData, List<String> keys) {
        LinkedHashMap<String, Object> ordered = new LinkedHashMap<>();
        return new PreparedStatementData("DELETE FROM " + table + " WHERE " + whereKeys(keyData, keys, ordered), ordered);
    }

    public PreparedStatementData createUpdateStatement(String table, Map<String, Object> columnData, List<String> keys) {
        LinkedHashMap<String, Object> ordered = new LinkedHashMap<>();
        List<String> assignments = new ArrayList<>();
        for (String column : new TreeSet<>(columnData.keySet())) {
            if (keys.stream().noneMatch(column::equalsIgnoreCase)) {
                assignments.add(column + "=?");
                ordered.put(column, columnData.get(column));
            }
        }
        if (assignments.isEmpty()) {
            // only key columns: the row is left as it is, and the update counts whether it exists
            assignments.add(keys.get(0) + "=" + keys.get(0));
        }
        return new PreparedStatementData("UPDATE " + table + " SET " + String.join(", ", assignments) + " WHERE "
                + whereKeys(columnData, keys, ordered), ordered);
    }

    public PreparedStatementData createInsertStatement(String table, Map<String, Object> columnData) {
        LinkedHashMap<String, Object> ordered = new LinkedHashMap<>();
        for (String column : new TreeSet<>(columnData.keySet())) {
            ordered.put(column, columnData.get(column));
        }
        return new PreparedStatementData("INSERT INTO " + table + " (" + String.join(", ", ordered.keySet()) + ") VALUES ("
                + String.join(", ", ordered.keySet().stream().map(column -> "?").collect(Collectors.toList())) + ")", ordered);
    }

    private static String whereKeys(Map<String, Object> data, List<String> keys, LinkedHashMap<String, Object> ordered) {
        Map<String, Object> caseInsensitiveData = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        caseInsensitiveData.putAll(data);
        List<String> conditions = new ArrayList<>();
        for (String key : keys) {
            conditions.add(key + "=?");
            ordered.put(key, caseInsensitiveData.get(key));
        }
        return String.join(" AND ", conditions);
    }
}
