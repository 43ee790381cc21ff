/*
 * Splits an optionally schema-qualified table name into schema and table.
 */
package de.solnotor.bpc.logservice.db;

/**
 * Splits a table name that may be qualified as "schema.table".
 */
public class TableNameExtractor {

    private final String schemaName;
    private final String tableName;

    public TableNameExtractor(String qualifiedTableName) {
        // The last dot splits the name, so "db.s.t" gives schema "db.s" and table "t". Without a
        // dot, the schema is null and the table is the whole name.
        int dot = qualifiedTableName.lastIndexOf('.');
        this.schemaName = dot < 0 ? null : qualifiedTableName.substring(0, dot);
        this.tableName = qualifiedTableName.substring(dot + 1);
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getTableName() {
        return tableName;
    }
}
