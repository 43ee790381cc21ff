package de.solnotor.bpc.core.replicator;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The document id of a record: its key values in key order, joined by "_".
 */
public final class OpenSearchRecordID {

    private OpenSearchRecordID() {
    }

    public static String create(Collection<?> keyValues) {
        return keyValues.stream().map(String::valueOf).collect(Collectors.joining("_"));
    }

    /** The id of the result set's current row. */
    public static String create(ResultSet resultSet, String[] idColumns) throws SQLException {
        List<Object> keyValues = new ArrayList<>();
        for (String idColumn : idColumns) {
            keyValues.add(resultSet.getObject(idColumn));
        }
        return create(keyValues);
    }
}
