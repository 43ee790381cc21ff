/*
 * Builds one document per result-set row. For each column, the field-names converter gives the
 * name and the SQL type picks how the value is read. Date and timestamp columns use the
 * last-update calendar when the column's label equals lastUpdateTimestampColumn, and the general
 * calendar otherwise. After the columns, the VamSpecificXmlTypeProcessor, when given, may change
 * the map. Each lookup join then adds its prefixed fields, keyed on a field already in the
 * document, and the map is written into a new JSON builder.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.lookupjoins.LookupJoin;
import de.solnotor.bpc.core.lookupjoins.LookupJoins;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;

/**
 * Turns the current row of a result set into the source of its document: one field per column,
 * dates and timestamps as OpenSearch dates (read in the configured time zones), binary columns
 * base64-encoded only when files are synced, then the fields of the lookup joins.
 */
public class DbResultSetToJsonConverter {

    private final OpenSearchService oss;
    private final DbColumnNamesToOpenSearchFieldNamesConverter fieldNamesConverter;
    private final LookupJoins lookupJoins;
    private final VamSpecificXmlTypeProcessor vamSpecificXmlTypeProcessor;

    public DbResultSetToJsonConverter(OpenSearchService oss, DbColumnNamesToOpenSearchFieldNamesConverter fieldNamesConverter, LookupJoins lookupJoins, VamSpecificXmlTypeProcessor vamSpecificXmlTypeProcessor) {
        this.oss = oss;
        this.fieldNamesConverter = fieldNamesConverter;
        this.lookupJoins = lookupJoins;
        this.vamSpecificXmlTypeProcessor = vamSpecificXmlTypeProcessor;
    }

    public XContentBuilder resultToJsonObject(ResultSet resultSet, boolean syncFiles, boolean unzipSyncedFiles, Calendar generalDateFieldColumnCalendar,
                                              String lastUpdateTimestampColumn, Calendar lastUpdateTimestampColumnCalendar) throws SQLException, IOException, OpenSearchRelatedException {
        // A LinkedHashMap keeps column order in the JSON; later puts of the same name, such as
        // lookup join fields, overwrite earlier ones.
        Map<String, Object> document = new LinkedHashMap<>();
        ResultSetMetaData metaData = resultSet.getMetaData();
        // JDBC columns are numbered from 1.
        for (int column = 1; column <= metaData.getColumnCount(); column++) {
            String fieldName = fieldNamesConverter.getFieldName(metaData, column);
            // The label match ignores case: with lastUpdateTimestampColumn "last_update", a column
            // labelled LAST_UPDATE uses lastUpdateTimestampColumnCalendar unless that is null.
            // When the chosen calendar is null, the plain getDate or getTimestamp without a
            // calendar is used.
            Calendar calendar = metaData.getColumnLabel(column).equalsIgnoreCase(lastUpdateTimestampColumn) && lastUpdateTimestampColumnCalendar != null
                    ? lastUpdateTimestampColumnCalendar : generalDateFieldColumnCalendar;
            switch (metaData.getColumnType(column)) {
                case Types.DATE:
                    document.put(fieldName, oss.formatForOpenSearch(calendar == null ? resultSet.getDate(column) : resultSet.getDate(column, calendar)));
                    break;
                case Types.TIMESTAMP:
                case Types.TIMESTAMP_WITH_TIMEZONE:
                    document.put(fieldName, oss.formatForOpenSearch(calendar == null ? resultSet.getTimestamp(column) : resultSet.getTimestamp(column, calendar)));
                    break;
                case Types.BLOB:
                case Types.BINARY:
                case Types.VARBINARY:
                case Types.LONGVARBINARY:
                    // With syncFiles false the field is left out of the document entirely, not set
                    // to null.
                    if (syncFiles) {
                        byte[] bytes = resultSet.getBytes(column);
                        // A null column stays null; otherwise the bytes go in unzipped or raw,
                        // depending on unzipSyncedFiles.
                        document.put(fieldName, bytes == null ? null : unzipSyncedFiles ? unzip(bytes) : bytes);
                    }
                    break;
                case Types.CLOB:
                case Types.NCLOB:
                case Types.SQLXML:
                case Types.OTHER:
                    // Large text, XML and driver-specific types are read as strings.
                    document.put(fieldName, resultSet.getString(column));
                    break;
                default:
                    Object value = resultSet.getObject(column);
                    // A BigDecimal becomes its plain string, so a value of 1E+3 is written as
                    // "1000" without exponent notation.
                    document.put(fieldName, value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value);
            }
        }
        if (vamSpecificXmlTypeProcessor != null) {
            // Runs after every column is in the map, so it sees the whole row's fields.
            vamSpecificXmlTypeProcessor.process(resultSet, document);
        }
        for (LookupJoin lookupJoin : lookupJoins.getEntries()) {
            // The key is looked up under its field name; a missing or null key adds nothing for
            // that join.
            Object keyValue = document.get(lookupJoin.getKeyField());
            if (keyValue != null) {
                // putAll overwrites column fields that have the same name as a lookup field.
                document.putAll(lookupJoin.getAlreadyPrefixedLookupData(oss, keyValue));
            }
        }
        return XContentFactory.jsonBuilder().map(document);
    }

    /** The content of the first entry of a zip file; other bytes as they are. */
    private static byte[] unzip(byte[] bytes) throws IOException {
        // Only the first entry is read. Input in which the stream finds no entry comes back
        // unchanged, and the stream is closed either way.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            return zip.getNextEntry() == null ? bytes : zip.readAllBytes();
        }
    }
}
