package de.solnotor.bpc.api.backup;

/**
 * A backup that replaced the live indices.
 */
public interface BackupActivatedInfo {

    String getBackupName();

    /** True when the configuration (index bpc-configuration) was among them. */
    Boolean isBpcConfigurationIndex();
}
