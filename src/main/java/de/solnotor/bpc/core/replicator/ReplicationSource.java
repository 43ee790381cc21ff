/*
 * Gives typed access to a replication instance's "source" map, read afresh on every call. Unset
 * text values are null, the query timeout is -1 when unset, and idColumns is turned into a trimmed
 * array without empty names.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.util.List;
import java.util.Map;

/**
 * The setting "source" of a replication instance: the table, its key and last-update columns and
 * the backendconnection data source it is read through.
 */
public class ReplicationSource {

    private final Map<String, Object> source;

    public ReplicationSource(ModuleConfiguration jobConfig) {
        this.source = jobConfig.getSettingValue("source").asMap(Map.of());
    }

    public String getDataSourceName() {
        return MapUtil.getValueAsString(source, "dataSourceName", null);
    }

    public String getTable() {
        return MapUtil.getValueAsString(source, "table", null);
    }

    public String getLastUpdateTimestampColumn() {
        return MapUtil.getValueAsString(source, "lastUpdateTimestampColumn", null);
    }

    public String getLastUpdateTimestampColumnTimeZoneId() {
        return MapUtil.getValueAsString(source, "lastUpdateTimestampColumnTimeZoneId", null);
    }

    public String getTimeZoneId() {
        return MapUtil.getValueAsString(source, "timeZoneId", null);
    }

    public int getQueryTimeoutInSeconds() {
        // -1 when unset; the value is passed on as it is, leaving the meaning of a negative value
        // to the caller.
        return MapUtil.getValueAsInt(source, "queryTimeoutInSeconds", -1);
    }

    /** idColumns as a list or as a comma-separated string. */
    public String[] getIdColumns() {
        Object idColumns = source.get("idColumns");
        // A List is used as it is; anything else is turned into text and split on commas, with a
        // missing value giving empty text.
        List<?> columns = idColumns instanceof List ? (List<?>) idColumns : StringUtil.explode(idColumns == null ? "" : idColumns.toString(), ",");
        // Each entry is trimmed and empty names dropped, e.g. a list of " id ", "" and "version"
        // yields ["id", "version"]; a null entry becomes the name "null".
        return columns.stream().map(column -> String.valueOf(column).trim()).filter(column -> !column.isEmpty()).toArray(String[]::new);
    }

    @Override
    public String toString() {
        return source.toString();
    }
}
