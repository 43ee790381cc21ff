/*
 * Writes and deletes log records in relational tables through JDBC for a log service module
 * instance, using one transaction per call. Each write method opens a connection from the
 * configured data source and turns off auto-commit. It builds SQL with PreparedStatementBuilder
 * and binds values through filledPreparedStatement, which looks up each column's JDBC type in
 * cached table metadata and hands the value to setValue. Prepared statements are reused within a
 * call through a map keyed by SQL text, and the write methods close that map's statements and the
 * connection in their finally blocks. Reading log data is not supported, and all three read
 * overloads throw.
 */
package de.solnotor.bpc.logservice.db;

import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.db.exception.DataSourceNotFoundException;
import de.solnotor.bpc.api.exception.LogServiceException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.logservice.LogService;
import de.solnotor.bpc.logservice.LogServiceModule;
import de.solnotor.bpc.logservice.LogServiceModuleInstance;
import de.solnotor.bpc.logservice.resource.LogData;
import de.solnotor.bpc.util.MapUtil;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * A LogService backed by a database that keeps no state between calls besides its two injected
 * collaborators, so every call works on its own connection and statement map.
 */
public class DatabaseLogService implements LogService {

    private static final Logger LOG = Logger.getLogger(DatabaseLogService.class.getName());


    /**
     * Resolves the data source named in the module instance's RDMS config at the start of each
     * write call.
     */
    private final DatabaseManager databaseManager;
    /**
     * Supplies DatabaseTableData for a data source name and table name, looked up with the open
     * connection; the metadata gives each column's JDBC type when parameters are bound.
     */
    private final DatabaseTableDataCache databaseTableDataCache;


    public DatabaseLogService(DatabaseManager databaseManager, DatabaseTableDataCache databaseTableDataCache) {
        this.databaseManager = databaseManager;
        this.databaseTableDataCache = databaseTableDataCache;
    }


    /**
     * Deletes the parent rows whose single key column equals each given ID. When a child table and
     * child keys are both configured, it also deletes the child rows whose first child key column
     * equals that ID. All deletes share one transaction committed after the loop, so a failure at
     * any ID undoes the deletes of the earlier IDs too. The work is done before returning, and
     * null is returned in place of a task.
     */
    @Override
    public FutureTask<Exception> deleteData(LogServiceModuleInstance moduleInstance, List<String> parentIDs) throws LogServiceException {
        LOG.info("deleteData moduleInstance=" + moduleInstance + ", parentIDs=" + parentIDs);
        Connection conn = null;
        Map<String, PreparedStatement> preparedStatementsCache = new HashMap<>();

        try {
            final LogServiceModuleInstance.RdmsConfig rdmsConfig = moduleInstance.getRdmsConfig();
            final LogServiceModuleInstance.KeysConfig keysConfig = moduleInstance.getKeysConfig();

            // Child rows are touched only when both the RDMS config and the keys config name a
            // child; either one alone leaves child tables untouched.
            boolean childProcessingEnabled = (rdmsConfig.child != null && keysConfig.child != null);

            DataSource dataSource = this.databaseManager.getDataSource(rdmsConfig.rdmsDataSourceName);
            conn = dataSource.getConnection();
            // With auto-commit off, every delete in the loop belongs to one transaction that is
            // committed or rolled back as a whole.
            conn.setAutoCommit(false);

            List<String> parentKeys = keysConfig.parent.getIdColumnsAsList();
            if (parentKeys.size() != 1) {
                throw new LogServiceException(
                        CoreErrorCode.LOG_SERVICE_DB_DELETE_FAILED,
                        "Delete data failed. The parent keys setting should use only 1 key column."
                );
            }
            List<String> childKeys = null;
            if (childProcessingEnabled) {
                List<String> configuredChildKeys = keysConfig.child.getIdColumnsAsList();
                // The child key must have exactly two columns: the first holds the parent ID and
                // the second the child's own ID, the same layout deleteChildData binds.
                if (configuredChildKeys.size() != 2) {
                    throw new LogServiceException(
                            CoreErrorCode.LOG_SERVICE_DB_DELETE_FAILED,
                            "Delete data failed. The child keys setting must be 2 columns."
                    );
                }
                // Only the first child key column is kept, so the child delete matches every child
                // of a parent. For keys [parent_ref, child_no], parent ID 7 removes all rows with
                // parent_ref 7, whatever their child_no.
                childKeys = new ArrayList<>();
                childKeys.add(configuredChildKeys.get(0));
            }

            // Table metadata is fetched once before the loop and reused for the binding of every
            // ID.
            DatabaseTableData parentTableData = this.databaseTableDataCache.getDatabaseTableData(rdmsConfig.rdmsDataSourceName, rdmsConfig.parent.table, conn);
            DatabaseTableData childTableData = null;
            if (childProcessingEnabled) {
                childTableData = this.databaseTableDataCache.getDatabaseTableData(rdmsConfig.rdmsDataSourceName, rdmsConfig.child.table, conn);
            }

            for (String parentId : parentIDs) {

                //create queries
                Map<String, Object> parentKeysData = new HashMap<>();
                parentKeysData.put(parentKeys.get(0), parentId);
                // A fresh builder is made per ID; whenever it yields SQL text already prepared in
                // this call, filledPreparedStatement reuses that statement and only rebinds the
                // ID.
                PreparedStatementBuilder parentPreparedStatementBuilder = new PreparedStatementBuilder(conn);
                PreparedStatementData parentSqlBuilderResult = parentPreparedStatementBuilder.createDeleteStatement(rdmsConfig.parent.table, parentKeysData, parentKeys);
                String parentSql = parentSqlBuilderResult.getSqlStatement();

                //execute
                LOG.fine(parentSql);
                // A null zone is passed for deletes, so if a key column had a timestamp type, a
                // string ID would keep its own parsed zone.
                PreparedStatement parentStatement = filledPreparedStatement(conn, null, parentTableData, preparedStatementsCache, parentSqlBuilderResult.getOrderedColumnData(), parentSql);
                int deletedParentRows = parentStatement.executeUpdate();
                LOG.fine("deleted parent rows: " + deletedParentRows);

                // Within each ID, the parent row is deleted before its children, all in the same
                // transaction.
                if (childProcessingEnabled) {
                    //create queries
                    Map<String, Object> childKeysData = new HashMap<>();
                    childKeysData.put(childKeys.get(0), parentId);
                    PreparedStatementBuilder childPreparedStatementBuilder = new PreparedStatementBuilder(conn);
                    PreparedStatementData childSqlBuilderResult = childPreparedStatementBuilder.createDeleteStatement(rdmsConfig.child.table, childKeysData, childKeys);
                    String childSql = childSqlBuilderResult.getSqlStatement();

                    //execute
                    LOG.fine(childSql);
                    PreparedStatement childStatement = filledPreparedStatement(conn, null, childTableData, preparedStatementsCache, childSqlBuilderResult.getOrderedColumnData(), childSql);
                    int deletedChildRows = childStatement.executeUpdate();
                    LOG.fine("deleted child rows: " + deletedChildRows);
                }

            }


            LOG.info("Transaction is being committed");
            // Reached only after every delete succeeded; an empty parentIDs list still opens a
            // connection and commits an empty transaction.
            conn.commit();

        } catch (DataSourceNotFoundException ex) {
            // Wraps the missing data source into a LogServiceException with the delete error code;
            // this branch attempts no rollback.
            throw new LogServiceException(
                    CoreErrorCode.LOG_SERVICE_DB_DELETE_FAILED,
                    "Delete data failed. ${error}.",
                    MapUtil.mapOf("error", ex.getMessage()),
                    ex
            );
        } catch (SQLException ex) {
            // A database error rolls back all deletes of this call. A failed rollback is only
            // logged, so the caller still receives the original error wrapped with the delete
            // error code.
            LOG.log(Level.SEVERE, "Could not delete from the database.", ex);
            if (conn != null) {
                try {
                    LOG.info("Transaction is being rolled back");
                    conn.rollback();
                } catch (SQLException e) {
                    LOG.log(Level.SEVERE, "Could not rollback the database deletes", e);
                }
            }
            throw new LogServiceException(
                    CoreErrorCode.LOG_SERVICE_DB_DELETE_FAILED,
                    "Delete data failed due to database error: ${dbError}.",
                    MapUtil.mapOf("dbError", ex.getMessage()),
                    ex
            );

        } catch (LogServiceException | RuntimeException ex) {
            // Other errors roll back too, since restoring auto-commit below would commit the
            // statements run so far.
            rollback(conn);
            // The exception is rethrown unchanged after the rollback, so configuration errors keep
            // their own error code and message.
            throw ex;
        } finally {

            // Every statement prepared during the call is closed, even after a failure; a close
            // error is logged and the remaining statements are still closed.
            for (PreparedStatement preparedStatement : preparedStatementsCache.values()) {
                try {
                    preparedStatement.close();
                } catch (Exception ex) {
                    LOG.log(Level.SEVERE, "Closing prepared statement failed.", ex);
                }
            }

            if (conn != null) {
                try {
                    // Auto-commit is set back to true before closing. A failure in either step is
                    // logged, not thrown, so it cannot replace the result or exception above.
                    conn.setAutoCommit(true);
                    conn.close();
                } catch (SQLException ex) {
                    LOG.log(Level.SEVERE, "Closing database connection failed.", ex);
                }
            }
        }
        // Completion or a LogServiceException reaches the caller synchronously; no task is ever
        // handed back.
        return null;
    }

    /**
     * Deletes, for one parent ID, each child row whose two key columns equal that parent ID and a
     * listed child ID, all in one transaction. Without a configured child table and child keys it
     * returns null before opening a connection, so nothing is deleted and no error is raised.
     * Rollback, error wrapping and cleanup follow the same rules as deleteData.
     */
    @Override
    public FutureTask<Exception> deleteChildData(LogServiceModuleInstance moduleInstance, String parentId, List<String> childIDs) throws LogServiceException {
        LOG.info("deleteChildData moduleInstance=" + moduleInstance + ", parentId=" + parentId + ", childIDs=" + childIDs);
        Connection conn = null;
        Map<String, PreparedStatement> preparedStatementsCache = new HashMap<>();

        try {
            final LogServiceModuleInstance.RdmsConfig rdmsConfig = moduleInstance.getRdmsConfig();
            final LogServiceModuleInstance.KeysConfig keysConfig = moduleInstance.getKeysConfig();

            boolean childProcessingEnabled = (rdmsConfig.child != null && keysConfig.child != null);

            if (!childProcessingEnabled) {
                return null;
            }

            DataSource dataSource = this.databaseManager.getDataSource(rdmsConfig.rdmsDataSourceName);
            conn = dataSource.getConnection();
            conn.setAutoCommit(false);

            List<String> childKeys = keysConfig.child.getIdColumnsAsList();
            if (childKeys.size() != 2) {
                throw new LogServiceException(
                        CoreErrorCode.LOG_SERVICE_DB_DELETE_FAILED,
                        "Delete data failed. The child keys setting must be 2 columns."
                );
            }

            DatabaseTableData childTableData = this.databaseTableDataCache.getDatabaseTableData(rdmsConfig.rdmsDataSourceName, rdmsConfig.child.table, conn);

            for (String childId : childIDs) {

                //create query
                Map<String, Object> childKeysData = new HashMap<>();
                // Both child key columns are bound, so each statement removes the rows of one
                // child only. For keys [parent_ref, child_no], parent 7 and child 3 match rows
                // with parent_ref 7 and child_no 3.
                childKeysData.put(childKeys.get(0), parentId);
                childKeysData.put(childKeys.get(1), childId);
                PreparedStatementBuilder childPreparedStatementBuilder = new PreparedStatementBuilder(conn);
                PreparedStatementData childSqlBuilderResult = childPreparedStatementBuilder.createDeleteStatement(rdmsConfig.child.table, childKeysData, childKeys);
                String childSql = childSqlBuilderResult.getSqlStatement();

                //execute
                LOG.fine(childSql);
                PreparedStatement childStatement = filledPreparedStatement(conn, null, childTableData, preparedStatementsCache, childSqlBuilderResult.getOrderedColumnData(), childSql);
                int deletedChildRows = childStatement.executeUpdate();
                LOG.fine("deleted child rows: " + deletedChildRows);

            }


            LOG.info("Transaction is being committed");
            // An empty childIDs list opens a connection, reads the table metadata and commits
            // without deleting anything.
            conn.commit();

        } catch (DataSourceNotFoundException ex) {
            throw new LogServiceException(
                    CoreErrorCode.LOG_SERVICE_DB_DELETE_FAILED,
                    "Delete data failed. ${error}.",
                    MapUtil.mapOf("error", ex.getMessage()),
                    ex
            );
        } catch (SQLException ex) {
            LOG.log(Level.SEVERE, "Could not delete from the database.", ex);
            if (conn != null) {
                try {
                    LOG.info("Transaction is being rolled back");
                    conn.rollback();
                } catch (SQLException e) {
                    LOG.log(Level.SEVERE, "Could not rollback the database deletes", e);
                }
            }
            throw new LogServiceException(
                    CoreErrorCode.LOG_SERVICE_DB_DELETE_FAILED,
                    "Delete data failed due to database error: ${dbError}.",
                    MapUtil.mapOf("dbError", ex.getMessage()),
                    ex
            );

        } catch (LogServiceException | RuntimeException ex) {
            // Other errors roll back too, since restoring auto-commit below would commit the
            // statements run so far.
            rollback(conn);
            throw ex;
        } finally {

            for (PreparedStatement preparedStatement : preparedStatementsCache.values()) {
                try {
                    preparedStatement.close();
                } catch (Exception ex) {
                    LOG.log(Level.SEVERE, "Closing prepared statement failed.", ex);
                }
            }

            if (conn != null) {
                try {
                    conn.setAutoCommit(true);
                    conn.close();
                } catch (SQLException ex) {
                    LOG.log(Level.SEVERE, "Closing database connection failed.", ex);
                }
            }
        }
        return null;
    }


    /**
     * Stores every entry of logData as upserts. Each entry's parent map goes into the parent
     * table, then each child map goes into the child table when child processing is configured.
     * All writes share one transaction committed after the last entry, so any failure leaves none
     * of this call's rows written. currentDateTime is the value handed to placeholder replacement
     * for timestamp fields.
     */
    @Override
    public FutureTask<Exception> logData(LogServiceModuleInstance moduleInstance, ZonedDateTime currentDateTime, LogData logData) throws LogServiceException {
        LOG.info("logData moduleInstance=" + moduleInstance + ", logData=...");
        Connection conn = null;
        Map<String, PreparedStatement> preparedStatementsCache = new HashMap<>();

        try {
            final LogServiceModuleInstance.RdmsConfig rdmsConfig = moduleInstance.getRdmsConfig();
            final LogServiceModuleInstance.KeysConfig keysConfig = moduleInstance.getKeysConfig();
            final LogServiceModuleInstance.FieldsConfig fieldsConfig = moduleInstance.getFieldsConfig();

            boolean childProcessingEnabled = (rdmsConfig.child != null && keysConfig.child != null);

            DataSource dataSource = this.databaseManager.getDataSource(rdmsConfig.rdmsDataSourceName);
            conn = dataSource.getConnection();
            conn.setAutoCommit(false);

            // This is the zone that setValue converts parsed timestamp strings into before
            // binding; when it is null, setValue keeps each string's own zone.
            ZoneId databaseZoneId = rdmsConfig.getRdmsTimeZoneAsZoneId();

            DatabaseTableData parentTableData = this.databaseTableDataCache.getDatabaseTableData(rdmsConfig.rdmsDataSourceName, rdmsConfig.parent.table, conn);
            DatabaseTableData childTableData = null;
            if (childProcessingEnabled) {
                childTableData = this.databaseTableDataCache.getDatabaseTableData(rdmsConfig.rdmsDataSourceName, rdmsConfig.child.table, conn);
            }

            // The skip sets and timestamp field sets are read once per call and applied to every
            // entry.
            Set<String> parentFieldsToSkip = fieldsConfig.getDbParentFieldsToSkip();
            Set<String> childFieldsToSkip = fieldsConfig.getDbChildFieldsToSkip();
            Set<String> parentTimestampFieldsInLowerCase = fieldsConfig.getParentTimestampFieldsInLowerCase();
            Set<String> childTimestampFieldsInLowerCase = fieldsConfig.getChildTimestampFieldsInLowerCase();

            for (LogData.LogDataEntry logDataEntry : logData.entries) {

                //parent entries
                if (logDataEntry.parent != null) {
                    // Skipped parent fields are dropped from what gets written. The remaining
                    // timestamp fields then go through placeholder replacement with
                    // currentDateTime and the configured time zone string.
                    Map<String, Object> parentData = LogServiceModuleInstance.FieldsConfig.createDataContainerWithoutFieldsToSkip(logDataEntry.parent, parentFieldsToSkip);
                    parentData = LogServiceModuleInstance.FieldsConfig.createDataContainerWithReplacedSysdatePlaceholders(parentData, parentTimestampFieldsInLowerCase, currentDateTime, rdmsConfig.rdmsTimeZone);
                    // The parent key columns from the keys config are passed to the update so it
                    // targets the existing row for this entry.
                    updateOrInsert(conn, databaseZoneId, parentTableData, preparedStatementsCache, rdmsConfig.parent.table, parentData, keysConfig.parent.getIdColumnsAsList());
                }

                //child entries
                if (childProcessingEnabled && logDataEntry.childs != null) {
                    // Children are written after their parent, each with the full two-part child
                    // key list. An entry whose child list is null writes only its parent, and one
                    // with neither parent nor children adds no statements.
                    for (Map<String, Object> childData : logDataEntry.childs) {
                        childData = LogServiceModuleInstance.FieldsConfig.createDataContainerWithoutFieldsToSkip(childData, childFieldsToSkip);
                        childData = LogServiceModuleInstance.FieldsConfig.createDataContainerWithReplacedSysdatePlaceholders(childData, childTimestampFieldsInLowerCase, currentDateTime, rdmsConfig.rdmsTimeZone);
                        updateOrInsert(conn, databaseZoneId, childTableData, preparedStatementsCache, rdmsConfig.child.table, childData, keysConfig.child.getIdColumnsAsList());
                    }
                }
            }
            LOG.info("Transaction is being committed");
            // Commit happens once after all entries, so a later entry's failure also undoes
            // earlier entries.
            conn.commit();

        } catch (DataSourceNotFoundException ex) {
            throw new LogServiceException(
                    CoreErrorCode.LOG_SERVICE_DB_LOGGING_FAILED,
                    "Logging data failed. ${error}.",
                    MapUtil.mapOf("error", ex.getMessage()),
                    ex
            );
        } catch (SQLException ex) {
            // Any SQL failure, whether in an update or an insert, rolls back every row written in
            // this call before it is wrapped with the logging error code.
            LOG.log(Level.SEVERE, "Could not log to the database.", ex);
            if (conn != null) {
                try {
                    LOG.info("Transaction is being rolled back");
                    conn.rollback();
                } catch (SQLException e) {
                    LOG.log(Level.SEVERE, "Could not rollback the database inserts/updates", e);
                }
            }
            throw new LogServiceException(
                    CoreErrorCode.LOG_SERVICE_DB_LOGGING_FAILED,
                    "Logging data failed due to database error: ${dbError}.",
                    MapUtil.mapOf("dbError", ex.getMessage()),
                    ex
            );

        } catch (LogServiceException | RuntimeException ex) {
            // Other errors roll back too, since restoring auto-commit below would commit the
            // statements run so far.
            rollback(conn);
            throw ex;
        } finally {

            for (PreparedStatement preparedStatement : preparedStatementsCache.values()) {
                try {
                    preparedStatement.close();
                } catch (Exception ex) {
                    LOG.log(Level.SEVERE, "Closing prepared statement failed.", ex);
                }
            }

            if (conn != null) {
                try {
                    conn.setAutoCommit(true);
                    conn.close();
                } catch (SQLException ex) {
                    LOG.log(Level.SEVERE, "Closing database connection failed.", ex);
                }
            }
        }
        return null;
    }


    /**
     * Upserts one row. It runs the statement built by createUpdateStatement for the given key
     * columns, and when that affects no row, it runs the statement built by createInsertStatement
     * from the same column data. Both go through filledPreparedStatement, so each distinct SQL
     * text is prepared once per call. For example, the first log of parent 7 updates 0 rows and
     * inserts one, while a later log of parent 7 updates 1 row and skips the insert.
     */
    private void  updateOrInsert(Connection conn, ZoneId databaseZoneId, DatabaseTableData databaseTableData, Map<String, PreparedStatement> preparedStatementsCache, String tableName, Map<String, Object> columnData, List<String> keys) throws SQLException, LogServiceException {

        LOG.fine("updateOrInsert");

        //create queries
        PreparedStatementBuilder preparedStatementBuilder = new PreparedStatementBuilder(conn);
        PreparedStatementData updateSqlBuilderResult = preparedStatementBuilder.createUpdateStatement(tableName, columnData, keys);
        String updateSql = updateSqlBuilderResult.getSqlStatement();

        //execute
        LOG.fine(updateSql);
        PreparedStatement parentUpdateStatement = filledPreparedStatement(conn, databaseZoneId, databaseTableData, preparedStatementsCache, updateSqlBuilderResult.getOrderedColumnData(), updateSql);
        // The affected row count chooses the branch below: only a count of 0 leads to the insert.
        int updatedRows = parentUpdateStatement.executeUpdate();
        LOG.fine("updateOrInsert updatedRows: " + updatedRows);

        //insert when update affects no rows
        if (updatedRows == 0) {

            //create queries
            PreparedStatementData insertSqlBuilderResult = preparedStatementBuilder.createInsertStatement(tableName, columnData);
            String insertSql = insertSqlBuilderResult.getSqlStatement();

            //execute
            LOG.fine(insertSql);
            // The insert runs in the same transaction, so if it fails, the SQLException reaches
            // the calling method and rolls back the whole call.
            PreparedStatement parentInsertStatement = filledPreparedStatement(conn, databaseZoneId, databaseTableData, preparedStatementsCache, insertSqlBuilderResult.getOrderedColumnData(), insertSql);
            int insertedRows = parentInsertStatement.executeUpdate();
            LOG.fine("updateOrInsert insertedRows: " + insertedRows);
        }
    }


    /**
     * Returns a statement for sql with its parameters bound in the iteration order of columnData.
     * A statement already prepared earlier in the call for the same SQL text comes from
     * preparedStatementsCache; otherwise one is prepared and stored there, and the calling
     * method's finally block closes it. A reused statement is rebound for every entry of
     * columnData, which overwrites the previous values as long as columnData matches the
     * placeholders.
     */
    private PreparedStatement filledPreparedStatement(Connection conn, ZoneId databaseZoneId, DatabaseTableData databaseTableData, Map<String, PreparedStatement> preparedStatementsCache, LinkedHashMap<String, Object> columnData, String sql) throws SQLException, DateTimeParseException, LogServiceException {

        LOG.fine("filledPreparedStatement");

        PreparedStatement preparedStatement = preparedStatementsCache.get(sql);
        if (preparedStatement == null) {
            preparedStatement = conn.prepareStatement(sql);
            preparedStatementsCache.put(sql, preparedStatement);
        }

        // JDBC parameter indexes start at 1; for columnData {id, status, created}, the values bind
        // to parameters 1, 2 and 3.
        int columnIdx = 1;
        for (Map.Entry<String, Object> entry : columnData.entrySet()) {

            String columnName = entry.getKey();
            Object columnValue = entry.getValue();

            int columnType;
            try {
                // The named column's JDBC type from the table metadata decides how setValue binds
                // the value.
                columnType = databaseTableData.getTableColumnType(columnName);
            } catch (NullPointerException ex) {
                // A NullPointerException from the lookup is reported as the column missing from
                // the table, with the table name taken from the metadata.
                throw new LogServiceException(
                        CoreErrorCode.LOG_SERVICE_DB_COLUMN_MISSING,
                        "The column '${column}' does not exist in the database table '${table}'.",
                       MapUtil.mapOf(
                               "table", databaseTableData.getTableNameExtractor().getTableName(),
                               "column", columnName
                       )
                );
            }

            setValue(preparedStatement, columnIdx, columnName, columnType, columnValue, databaseZoneId);
            columnIdx++;
        }

        return preparedStatement;
    }


    /**
     * Rolls back the open transaction for non-SQL failures in the three write methods. It does
     * nothing when no connection was opened, and it logs a rollback failure instead of throwing so
     * the caller's original exception propagates.
     */
    private static void rollback(Connection conn) {
        if (conn != null) {
            try {
                LOG.info("Transaction is being rolled back");
                conn.rollback();
            } catch (SQLException e) {
                LOG.log(Level.SEVERE, "Could not rollback the database transaction", e);
            }
        }
    }


    /**
     * Binds one parameter according to the column's JDBC type. Timestamp-typed columns turn
     * strings with a zone or offset into a Timestamp of the local date-time. BLOB columns decode
     * Base64 strings into a byte stream. Everything else, including non-string values for
     * timestamp columns, goes to setObject as it is.
     */
    private void setValue(PreparedStatement preparedStatement, int columnIdx, String columnName, int columnType, Object columnValue, ZoneId databaseZoneId) throws SQLException, DateTimeParseException {

        LOG.fine("setValue preparedStatement=..., columnIdx=" + columnIdx + ", columnName=" + columnName + ", columnType=" + columnType + ", columnValue=..., databaseZoneId=" + databaseZoneId);

        switch (columnType) {
            //vendor-specific timestamp types
            case -155:
            case -102:
            case -101:
            case -100:
            case Types.TIMESTAMP:
                // All five case labels share this branch; only String values are converted, and
                // any other value is passed through unchanged.
                if (columnValue instanceof String) {
                    // The string must carry an offset or zone, for example 10:00+02:00; anything
                    // else throws DateTimeParseException, which rolls back the whole call.
                    ZonedDateTime parsedDateTime = ZonedDateTime.parse((String) columnValue);
                    ZonedDateTime databaseDateTime;
                    if (databaseZoneId == null) {
                        //if no database timezone is specified the parsed zone is kept
                        databaseDateTime = parsedDateTime;
                    } else {
                        //if we have a database timezone we pass the database datetime as LocalDateTime without zone
                        databaseDateTime = parsedDateTime.withZoneSameInstant(databaseZoneId);
                    }
                    // With a UTC database zone, 10:00+02:00 becomes local 08:00; with no zone, it
                    // stays 10:00. Timestamp.valueOf keeps only the local date-time fields, so the
                    // offset itself is not stored.
                    Timestamp timestamp = Timestamp.valueOf(databaseDateTime.toLocalDateTime());
                    preparedStatement.setTimestamp(columnIdx, timestamp);
                } else {
                    preparedStatement.setObject(columnIdx, columnValue);
                }
                break;
            case Types.BLOB:
                // NULL unless a Base64 string follows, so no bytes of an earlier entry stay bound
                preparedStatement.setNull(columnIdx, Types.BLOB);
                if (columnValue instanceof String) {
                    String valueString = (String) columnValue;
                    //check that the length of the string looks like a base64 serialized blob
                    if (valueString.length() % 4 == 0) {
                        byte[] bytes = Base64.getDecoder().decode(valueString);
                        // The stream carries the decoded bytes; every 4 characters of Base64 yield
                        // at most 3 bytes.
                        preparedStatement.setBlob(columnIdx, new ByteArrayInputStream(bytes));
                    }
                }
                break;
            default:
                // Values for columns of any other type are passed to setObject unchanged, leaving
                // their conversion to the driver.
                preparedStatement.setObject(columnIdx, columnValue);
        }
    }


    /**
     * Reading from the database is not supported. This overload logs its query arguments and
     * always throws LogServiceException with LOG_SERVICE_DB_NOT_SUPPORTED.
     */
    @Override
    public LogData getLogData(LogServiceModule logServiceModule, LogServiceModuleInstance moduleInstance, String timeZoneId, Integer start, Integer limit, String parentQuery, String parentFilter, String parentSort, String childSort, boolean addChilds) throws LogServiceException {
        LOG.info("getLogData logServiceModule=..., moduleInstance=..., timeZoneId=" + timeZoneId + ", start=" + start + ", limit=" + limit + ", parentQuery=" + parentQuery + ", parentFilter=" + parentFilter + ", parentSort=" + parentSort + ", childSort=" + childSort + ", addChilds=" + addChilds);
        throw new LogServiceException(
                CoreErrorCode.LOG_SERVICE_DB_NOT_SUPPORTED,
                "Getting log data from database is not supported."
        );
    }

    /**
     * The read of one parent's data is not supported either; it logs the parent ID and always
     * throws the same error.
     */
    @Override
    public LogData getLogData(LogServiceModuleInstance moduleInstance, String parentId) throws LogServiceException {
        LOG.info("getLogData moduleInstance=..., parentId=" + parentId);
        throw new LogServiceException(
                CoreErrorCode.LOG_SERVICE_DB_NOT_SUPPORTED,
                "Getting log data from database is not supported."
        );
    }

    /**
     * The read of one child's data is not supported; it logs both IDs and always throws the same
     * error.
     */
    @Override
    public LogData getLogData(LogServiceModuleInstance moduleInstance, String parentId, String childId) throws LogServiceException {
        LOG.info("getLogData moduleInstance=..., parentId=" + parentId + ", childId=" + childId);
        throw new LogServiceException(
                CoreErrorCode.LOG_SERVICE_DB_NOT_SUPPORTED,
                "Getting log data from database is not supported."
        );
    }

}
