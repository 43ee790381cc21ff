/*
 * Turns the instance's settings into typed config objects. Each setting is read fresh on every
 * call through Jackson's convertValue. Only the lookup joins and the table data cache are held
 * between calls. A missing setting gives null, except "fields", which gives an empty FieldsConfig.
 * The static FieldsConfig helpers prepare a copy of a record for writing: they drop skipped fields
 * and replace "sysdate" in timestamp fields.
 */
package de.solnotor.bpc.logservice;

import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.exception.LogServiceSettingsException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.lookupjoins.LookupJoins;
import de.solnotor.bpc.logservice.db.DatabaseTableDataCache;
import de.solnotor.bpc.module.simple.SimpleModuleInstance;
import de.solnotor.bpc.util.MapUtil;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * A log service instance; its settings "opensearch", "rdms", "keys", "fields" and "lookupJoins"
 * say where and how its log data is kept.
 */
public class LogServiceModuleInstance extends SimpleModuleInstance {

    /**
     * Extra keys in a setting are ignored rather than making it invalid.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * One cache per instance; it survives setConfiguration, which resets only lookupJoins.
     */
    private final DatabaseTableDataCache databaseTableDataCache = new DatabaseTableDataCache();

    /**
     * Built lazily by getLookupJoins; null means it is rebuilt from the current configuration.
     */
    private LookupJoins lookupJoins;

    public LogServiceModuleInstance(Module parentModule, ModuleConfiguration configuration, String instanceId, String instanceType) {
        super(parentModule, configuration, instanceId, instanceType);
    }

    @Override
    public void setConfiguration(ModuleConfiguration configuration) {
        super.setConfiguration(configuration);
        // Dropped so that the next getLookupJoins reads the new "lookupJoins" setting.
        this.lookupJoins = null;
    }

    /**
     * A missing setting or null value gives null. A value Jackson cannot convert becomes a
     * LogServiceSettingsException with MODULE_SETTING_INVALID.
     */
    private <T> T readSetting(String name, Class<T> type) throws LogServiceSettingsException {
        Setting setting = getConfiguration().getSetting(name);
        try {
            return setting == null || setting.getValue() == null ? null : MAPPER.convertValue(setting.getValue(), type);
        } catch (IllegalArgumentException ex) {
            throw new LogServiceSettingsException(CoreErrorCode.MODULE_SETTING_INVALID, "The setting '${setting}' of the log service '${instance}' is invalid: ${error}",
                    MapUtil.mapOf("setting", name, "instance", getModuleId(), "error", ex.getMessage()), ex);
        }
    }

    /**
     * An invalid setting counts as logging being off instead of throwing.
     */
    public boolean isOpenSearchLoggingEnabled() {
        try {
            return getOpenSearchConfig() != null;
        } catch (LogServiceSettingsException ex) {
            return false;
        }
    }

    public boolean isDatabaseLoggingEnabled() {
        try {
            return getRdmsConfig() != null;
        } catch (LogServiceSettingsException ex) {
            return false;
        }
    }

    /** @return null when OpenSearch logging is off */
    public OpenSearchConfig getOpenSearchConfig() throws LogServiceSettingsException {
        OpenSearchConfig config = readSetting("opensearch", OpenSearchConfig.class);
        // A config with enabled false gives null, however its other fields are filled.
        return config != null && config.enabled ? config : null;
    }

    /** @return null when database logging is off */
    public RdmsConfig getRdmsConfig() throws LogServiceSettingsException {
        RdmsConfig config = readSetting("rdms", RdmsConfig.class);
        return config != null && config.enabled ? config : null;
    }

    public KeysConfig getKeysConfig() throws LogServiceSettingsException {
        return readSetting("keys", KeysConfig.class);
    }

    public FieldsConfig getFieldsConfig() throws LogServiceSettingsException {
        FieldsConfig config = readSetting("fields", FieldsConfig.class);
        // With no setting, the empty default maps make every skip and timestamp getter return an
        // empty set.
        return config == null ? new FieldsConfig() : config;
    }

    /**
     * Synchronized so that concurrent callers share one LookupJoins instance.
     */
    public synchronized LookupJoins getLookupJoins() {
        if (lookupJoins == null) {
            lookupJoins = new LookupJoins(getConfiguration().getSetting("lookupJoins"));
        }
        return lookupJoins;
    }

    public DatabaseTableDataCache getDatabaseTableDataCache() {
        return databaseTableDataCache;
    }

    public static class OpenSearchConfig {
        public boolean enabled;
        public Index parent;
        public Index child;

        public static class Index {
            /** the alias */
            public String index;
        }

        @Override
        public String toString() {
            return "parent=" + (parent == null ? null : parent.index) + ", child=" + (child == null ? null : child.index);
        }
    }

    public static class RdmsConfig {
        public boolean enabled;
        public String rdmsDataSourceName;
        public Table parent;
        public Table child;
        public String rdmsTimeZone;

        public static class Table {
            public String table;
        }

        /**
         * Null when unset or blank. An unknown zone id makes ZoneId.of throw.
         */
        public ZoneId getRdmsTimeZoneAsZoneId() {
            return toZoneId(rdmsTimeZone);
        }

        /** null for no time zone */
        private static ZoneId toZoneId(String timeZone) {
            return timeZone == null || timeZone.isBlank() ? null : ZoneId.of(timeZone);
        }
    }

    public static class KeysConfig {
        public Keys parent;
        public Keys child;

        public static class Keys {
            /** comma separated; for a child the parent reference first, then the child's own key */
            public String idColumns;

            /**
             * For example, " id, pos ,," gives [id, pos]: parts are trimmed and empty ones are
             * dropped.
             */
            public List<String> getIdColumnsAsList() {
                return Arrays.stream(idColumns.split(",")).map(String::trim).filter(column -> !column.isEmpty()).collect(Collectors.toList());
            }
        }
    }

    public static class FieldsConfig {
        /**
         * Configured JSON may still set a map to null; names then returns an empty set.
         */
        public Map<String, Field> parent = Collections.emptyMap();
        public Map<String, Field> child = Collections.emptyMap();

        public static class Field {
            /** binary, attachment, integer, long, float, double, boolean, timestamp, date:iso8601_millis or text */
            public String type;
            /**
             * Fields marked skipOS are collected by the OpenSearch getters, and fields marked
             * skipDB by the database getters.
             */
            public boolean skipOS;
            public boolean skipDB;
        }

        /**
         * Returns the names of the fields whose Field passes the filter.
         */
        private static Set<String> names(Map<String, Field> fields, Predicate<Field> filter) {
            return fields == null ? Collections.emptySet()
                    : fields.entrySet().stream().filter(field -> filter.test(field.getValue())).map(Map.Entry::getKey).collect(Collectors.toSet());
        }

        private static boolean isTimestamp(Field field) {
            // Both type names count as timestamps, compared ignoring case.
            return "timestamp".equalsIgnoreCase(field.type) || "date:iso8601_millis".equalsIgnoreCase(field.type);
        }

        public Set<String> getDbParentFieldsToSkip() {
            return names(parent, field -> field.skipDB);
        }

        public Set<String> getDbChildFieldsToSkip() {
            return names(child, field -> field.skipDB);
        }

        public Set<String> getOpenSearchParentFieldsToSkip() {
            return names(parent, field -> field.skipOS);
        }

        public Set<String> getOpenSearchChildFieldsToSkip() {
            return names(child, field -> field.skipOS);
        }

        public Set<String> getParentTimestampFieldsInLowerCase() {
            // Lowercased so that the sysdate replacement can compare record keys lowercased too.
            return names(parent, FieldsConfig::isTimestamp).stream().map(String::toLowerCase).collect(Collectors.toSet());
        }

        public Set<String> getChildTimestampFieldsInLowerCase() {
            return names(child, FieldsConfig::isTimestamp).stream().map(String::toLowerCase).collect(Collectors.toSet());
        }

        public static Map<String, Object> createDataContainerWithoutFieldsToSkip(Map<String, Object> data, Set<String> fieldsToSkip) {
            // Works on a copy, leaving the caller's map unchanged. removeAll matches names
            // exactly, including case.
            Map<String, Object> result = new HashMap<>(data);
            result.keySet().removeAll(fieldsToSkip);
            return result;
        }

        /**
         * A timestamp field holding "sysdate" gets the current time, in the time zone when one is given.
         */
        public static Map<String, Object> createDataContainerWithReplacedSysdatePlaceholders(Map<String, Object> data,
                Set<String> timestampFieldsInLowerCase, ZonedDateTime currentDateTime, String timeZone) {
            Map<String, Object> result = new HashMap<>(data);
            // With a null or blank zone, the zone of currentDateTime is kept. Otherwise the same
            // instant is shown with that zone's offset.
            ZoneId zoneId = RdmsConfig.toZoneId(timeZone);
            ZonedDateTime now = zoneId == null ? currentDateTime : currentDateTime.withZoneSameInstant(zoneId);
            for (Map.Entry<String, Object> entry : result.entrySet()) {
                // For example, a key "Created" whose field is of type timestamp and holds
                // "SYSDATE" matches. A null value becomes "null" and never matches.
                if (timestampFieldsInLowerCase.contains(entry.getKey().toLowerCase()) && "sysdate".equalsIgnoreCase(String.valueOf(entry.getValue()))) {
                    // Replacing a value does not change the map's structure, so it is allowed
                    // while iterating.
                    entry.setValue(now.toOffsetDateTime().toString());
                }
            }
            return result;
        }
    }
}
