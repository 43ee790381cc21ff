/*
 * Builds BackupSetting objects either from a parsed JSON map or from a schedule Setting plus a set
 * of index names. Both paths copy the index names into a TreeSet, so iteration and the ':'-joined
 * key follow sorted order.
 */
package de.solnotor.bpc.api;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Makes backup settings from their JSON form {"indicesToBackup": [...], "cronExpression": "..."}.
 */
public final class BackupSettingFactory {

    private BackupSettingFactory() {
    }

    public static BackupSetting createFrom(Map<String, Object> definition) {
        Object indices = definition.get("indicesToBackup");
        // A missing or non-collection indicesToBackup gives an empty set. Each element becomes its
        // string form, so ["b", 1] gives {"1", "b"} and the key "1:b". A cronExpression that is
        // not a String throws ClassCastException.
        return create(indices instanceof Collection ? toStrings((Collection<?>) indices) : new TreeSet<>(), (String) definition.get("cronExpression"));
    }

    /** The schedule of the setting's value, for these indices. */
    public static BackupSetting createFrom(Setting scheduleSetting, Set<String> indicesToBackup) {
        // If the setting is null, or asMap(null) returns null, the cron expression stays null,
        // which marks a job that runs only when asked.
        Map<String, Object> definition = scheduleSetting == null ? null : scheduleSetting.getSettingValue().asMap(null);
        return create(new TreeSet<>(indicesToBackup), definition == null ? null : (String) definition.get("cronExpression"));
    }

    private static Set<String> toStrings(Collection<?> values) {
        Set<String> strings = new TreeSet<>();
        values.forEach(value -> strings.add(String.valueOf(value)));
        return strings;
    }

    private static BackupSetting create(Set<String> indicesToBackup, String cronExpression) {
        return new BackupSetting() {
            @Override
            public Set<String> getIndicesToBackup() {
                return indicesToBackup;
            }

            @Override
            public String getIndicesToBackupNamesAsKey() {
                return String.join(":", indicesToBackup);
            }

            @Override
            public String getCronExpression() {
                return cronExpression;
            }
        };
    }
}
