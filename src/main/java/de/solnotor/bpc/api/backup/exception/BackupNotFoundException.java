/*
 * Reports a snapshot missing from a repository under BACKUP_NOT_FOUND and names both in the
 * message.
 */
package de.solnotor.bpc.api.backup.exception;

import de.solnotor.bpc.api.exception.BpcErrorCode;

import java.util.Map;

public class BackupNotFoundException extends BackupException {

    public BackupNotFoundException(String repositoryName, String snapshotName) {
        // Both values go through String.valueOf because Map.of throws on null; a null repository
        // name shows as "null".
        super(BpcErrorCode.BACKUP_NOT_FOUND, "There is no backup '${snapshotName}' in the repository '${repositoryName}'.",
                Map.of("repositoryName", String.valueOf(repositoryName), "snapshotName", String.valueOf(snapshotName)));
    }
}
