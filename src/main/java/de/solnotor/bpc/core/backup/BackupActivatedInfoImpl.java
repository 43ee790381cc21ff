/*
 * Immutable pair of a backup name and a boxed Boolean flag, both returned exactly as given, so the
 * flag may be null.
 */
package de.solnotor.bpc.core.backup;

import de.solnotor.bpc.api.backup.BackupActivatedInfo;

public class BackupActivatedInfoImpl implements BackupActivatedInfo {

    private final String backupName;
    private final Boolean bpcConfigurationIndex;

    public BackupActivatedInfoImpl(String backupName, Boolean bpcConfigurationIndex) {
        this.backupName = backupName;
        this.bpcConfigurationIndex = bpcConfigurationIndex;
    }

    @Override
    public String getBackupName() {
        return backupName;
    }

    @Override
    public Boolean isBpcConfigurationIndex() {
        return bpcConfigurationIndex;
    }
}
