package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.util.MapUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Finds the oldest last-update timestamp after a lower limit.
 */
public final class DbLowerLimitTimestampEvaluator {

    private DbLowerLimitTimestampEvaluator() {
    }

    /**
     * One millisecond before the oldest last-update timestamp after currentLowerLimit, so a query
     * with "> lower limit" still selects that oldest row; null when no row is newer.
     */
    public static Timestamp getLowerLimitTimestamp(Connection connection, int queryTimeoutInSeconds, String table, String lastUpdateColumn, Timestamp currentLowerLimit) throws SQLException {
        String query = new DbQueryBuilder(connection)
                .withQuery("SELECT MIN($LASTUPDATE_COLUMN) FROM $TABLE WHERE $LASTUPDATE_COLUMN > ?")
                .withPlaceHolders(MapUtil.mapOf("$TABLE", table, "$LASTUPDATE_COLUMN", lastUpdateColumn))
                .build();
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setTimestamp(1, currentLowerLimit);
            if (queryTimeoutInSeconds >= 0) {
                statement.setQueryTimeout(queryTimeoutInSeconds);
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                Timestamp oldest = resultSet.next() ? resultSet.getTimestamp(1) : null;
                return oldest == null ? null : new Timestamp(oldest.getTime() - 1);
            }
        }
    }
}
