package de.solnotor.bpc.logservice.db;

import java.util.LinkedHashMap;

/**
 * SQL with ? parameters and the column values in the order of the parameters.
 */
public class PreparedStatementData {

    private final String sqlStatement;
    private final LinkedHashMap<String, Object> orderedColumnData;

    public PreparedStatementData(String sqlStatement, LinkedHashMap<String, Object> orderedColumnData) {
        this.sqlStatement = sqlStatement;
        this.orderedColumnData = orderedColumnData;
    }

    public String getSqlStatement() {
        return sqlStatement;
    }

    public LinkedHashMap<String, Object> getOrderedColumnData() {
        return orderedColumnData;
    }
}
