/*
 * Adds explicit field types to the target index for result set columns it does not map yet,
 * deriving each type from the column's JDBC type, then prepares the index's attachments pipeline.
 * The work is done by using(), which returns at once on later calls until reset() clears the flag.
 * Both methods are synchronized on the instance, so concurrent callers see one flag state. Field
 * names come from the target's column-to-field converter, and the index's current field types are
 * fetched once per pass.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Maps the fields of a job's result set columns that the target index does not know yet, by their
 * SQL type (dates, numbers, booleans, binaries; other columns are left to dynamic mapping), and
 * prepares the index's attachments pipeline for its binary fields. Done once until reset().
 */
public class OpenSearchIndexMappingUpdater {

    private static final Logger LOG = Logger.getLogger(OpenSearchIndexMappingUpdater.class.getName());

    private final String jobId;
    private final ReplicationTarget target;
    /**
     * Set only at the end of a pass that did not throw; if the mapping update or the pipeline call
     * fails, it stays false and the next call tries again.
     */
    private boolean updated;

    public OpenSearchIndexMappingUpdater(String jobId, ReplicationTarget target) {
        this.jobId = jobId;
        this.target = target;
    }

    public synchronized void reset() {
        updated = false;
    }

    public synchronized void using(OpenSearchService oss, ResultSet resultSet) throws SQLException, OpenSearchRelatedException {
        if (updated) {
            return;
        }
        // Known fields are only checked by name, so a column whose type differs from an existing
        // mapping keeps that mapping untouched.
        Map<String, String> knownFields = oss.getFieldsTypeMapping(target.getIndex());
        Map<String, Object> properties = new LinkedHashMap<>();
        ResultSetMetaData metaData = resultSet.getMetaData();
        for (int column = 1; column <= metaData.getColumnCount(); column++) {
            String fieldName = target.getDbColumnNamesToOpenSearchFieldNamesConverter().getFieldName(metaData, column);
            String type = fieldType(metaData, column);
            // Columns for which fieldType gives null are not added; when two columns convert to
            // the same field name, the later type replaces the earlier one in the map.
            if (type != null && !knownFields.containsKey(fieldName)) {
                properties.put(fieldName, Map.of("type", type));
            }
        }
        // The mapping call is skipped when every column is already known or untyped, yet the
        // pipeline is still prepared and the flag still set.
        if (!properties.isEmpty()) {
            LOG.info(jobId + ": Mapping the new fields " + properties + " of the index " + target.getIndex());
            oss.updateIndexMapping(target.getIndex(), Map.of("properties", properties));
        }
        oss.prepareAttachmentsPipeline(target.getIndex());
        updated = true;
    }

    /**
     * Maps a JDBC type to an index field type, or null when no explicit type is wanted.
     */
    private static String fieldType(ResultSetMetaData metaData, int column) throws SQLException {
        switch (metaData.getColumnType(column)) {
            case Types.DATE:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return "date";
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
                return "long";
            case Types.NUMERIC:
            case Types.DECIMAL:
                // Scale 0 means whole numbers, e.g. NUMERIC(10,0) maps to long while NUMERIC(10,2)
                // maps to double.
                return metaData.getScale(column) == 0 ? "long" : "double";
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
                return "double";
            case Types.BOOLEAN:
            case Types.BIT:
                return "boolean";
            case Types.BLOB:
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return "binary";
            default:
                // Character, XML and all other types get no explicit type here.
                return null;
        }
    }
}
