/*
 * Reads from the job's table over one connection, opened in the constructor with auto-commit off:
 * the keys and last updates of one time block, and single rows by key. Call order matters.
 * initVamWorkaround comes before initSelectByRangePreparedStatements, which chooses its columns
 * from it. Both init methods come before getRecordData and getDatabaseRecordByID, which use their
 * statements. destroy closes the statements and the connection.
 */
package de.solnotor.bpc.core.replicator.tailsync;

import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.db.exception.DataSourceNotFoundException;
import de.solnotor.bpc.core.replicator.DbLowerLimitTimestampEvaluator;
import de.solnotor.bpc.core.replicator.DbQueryBuilder;
import de.solnotor.bpc.core.replicator.OpenSearchRecordID;
import de.solnotor.bpc.core.replicator.ReplicationJob;
import de.solnotor.bpc.util.MapUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The database side of a tail sync run: one connection and its prepared statements, reused for
 * every block and record until destroy().
 */
public class TailSyncDatabaseHandler {

    private static final Logger LOG = Logger.getLogger(TailSyncDatabaseHandler.class.getName());

    private final String jobId;
    private final Connection connection;
    private String vamOrganizationId;
    private PreparedStatement selectByIdStatement;
    private PreparedStatement selectByRangeStatement;

    public TailSyncDatabaseHandler(DatabaseManager databaseManager, String dataSourceName, String jobId) throws SQLException, DataSourceNotFoundException {
        this.jobId = jobId;
        this.connection = databaseManager.getDataSource(dataSourceName).getConnection();
        this.connection.setAutoCommit(false);
    }

    /** With a VAM organization, only rows with DELETED "0" of that organization count as present. */
    public void initVamWorkaround(String vamOrganizationId) {
        this.vamOrganizationId = vamOrganizationId;
    }

    public void initSelectByIdPreparedStatement(String table, String[] idColumns) throws SQLException {
        // For id columns A and B the condition is meant to become "A = ? AND B = ?", one parameter
        // per column in idColumns order, which is the order getDatabaseRecordByID binds them in.
        selectByIdStatement = connection.prepareStatement(new DbQueryBuilder(connection)
                .withQuery("SELECT * FROM $TABLE WHERE $COLUMN = ?[ AND ]")
                .withPlaceHolders(MapUtil.mapOf("$TABLE", table, "$COLUMN = ?[ AND ]", idColumns))
                .build());
    }

    /** Selects the keys and last updates of a block, lower limit exclusive, upper limit inclusive. */
    public void initSelectByRangePreparedStatements(String table, int blockSize, String[] idColumns, String lastUpdateColumn) throws SQLException {
        List<String> columns = new ArrayList<>(List.of(idColumns));
        columns.add(lastUpdateColumn);
        if (vamOrganizationId != null) {
            // These two columns are selected only so getRecordData can filter on them; without
            // initVamWorkaround beforehand they are missing and the filter is off.
            columns.addAll(List.of("DELETED", "ORGANIZATIONID"));
        }
        selectByRangeStatement = connection.prepareStatement(new DbQueryBuilder(connection)
                .withQuery("SELECT $COLUMNS[] FROM $TABLE WHERE $LASTUPDATE_COLUMN > ? AND $LASTUPDATE_COLUMN <= ?")
                .withPlaceHolders(MapUtil.mapOf("$TABLE", table, "$COLUMNS[]", columns, "$LASTUPDATE_COLUMN", lastUpdateColumn))
                .build());
        // A fetch size equal to the block size lets the driver fetch the block's rows in chunks of
        // that size.
        selectByRangeStatement.setFetchSize(blockSize);
    }

    /** Just before the oldest row after the job's replication start date, or that date without one. */
    public Timestamp evaluateStartTimestamp(String table, String lastUpdateColumn, ReplicationJob replicationJob) throws SQLException {
        Timestamp replicationStart = new Timestamp(replicationJob.getSettings().getReplicationStartDateAsDate().getTime());
        Timestamp lowerLimit = DbLowerLimitTimestampEvaluator.getLowerLimitTimestamp(connection, replicationJob.getSource().getQueryTimeoutInSeconds(), table, lastUpdateColumn, replicationStart);
        // The later of the two wins. With a start date at 1000 ms, a lower limit of 5000 ms gives
        // 5000; a lower limit of 500 ms, or null, gives 1000.
        return lowerLimit != null && lowerLimit.after(replicationStart) ? lowerLimit : replicationStart;
    }

    public GetDataResult getRecordData(String[] idColumns, String lastUpdateColumn, Timestamp lowerLimit, Timestamp upperLimit) {
        HashMap<String, RecordData> data = new HashMap<>();
        try {
            // Parameter 1 is the exclusive lower bound and parameter 2 the inclusive upper bound,
            // matching "> ? AND <= ?".
            selectByRangeStatement.setTimestamp(1, lowerLimit);
            // in whole microseconds: a database keeping microseconds would round .999999999 up
            // into the next block
            Timestamp upperLimitInMicroseconds = new Timestamp(upperLimit.getTime());
            // Integer division drops the part below a microsecond: 123456789 nanos become
            // 123456000. The copy from getTime keeps the milliseconds, and setNanos then replaces
            // the whole fraction.
            upperLimitInMicroseconds.setNanos(upperLimit.getNanos() / 1000 * 1000);
            selectByRangeStatement.setTimestamp(2, upperLimitInMicroseconds);
            try (ResultSet resultSet = selectByRangeStatement.executeQuery()) {
                while (resultSet.next()) {
                    // With the VAM workaround, a row marked deleted or belonging to another
                    // organization is skipped and is missing from the block entirely.
                    if (vamOrganizationId != null && (!"0".equals(resultSet.getString("DELETED")) || !vamOrganizationId.equals(resultSet.getString("ORGANIZATIONID")))) {
                        continue;
                    }
                    Object[] keyValues = new Object[idColumns.length];
                    for (int i = 0; i < idColumns.length; i++) {
                        keyValues[i] = resultSet.getObject(idColumns[i]);
                    }
                    // The map key is the document id built from the key values in idColumns order;
                    // two rows giving the same id leave only the later one in the map.
                    String recordId = OpenSearchRecordID.create(Arrays.asList(keyValues));
                    data.put(recordId, new RecordData(recordId, resultSet.getTimestamp(lastUpdateColumn), keyValues));
                }
            }
            return new GetDataResult(data, null);
        } catch (SQLException | RuntimeException ex) {
            // The rows read before the failure are returned along with the error, so a caller has
            // to check getThrowable before treating the map as complete.
            return new GetDataResult(data, ex);
        }
    }

    /** The row of the record's key values; the caller closes the result set. */
    public ResultSet getDatabaseRecordByID(String[] idColumns, RecordData recordData) throws SQLException {
        for (int i = 0; i < idColumns.length; i++) {
            // Binds in idColumns order from the record's key values; the record must come from
            // this handler's getRecordData, because records read from the index carry null key
            // values.
            selectByIdStatement.setObject(i + 1, recordData.getKeyValues()[i]);
        }
        return selectByIdStatement.executeQuery();
    }

    public void destroy() {
        try {
            if (selectByIdStatement != null) {
                selectByIdStatement.close();
            }
            if (selectByRangeStatement != null) {
                selectByRangeStatement.close();
            }
            connection.close();
        } catch (SQLException ex) {
            LOG.log(Level.WARNING, jobId + ": Closing the tail sync database resources failed.", ex);
        }
    }
}
