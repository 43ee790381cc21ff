/*
 * Reports an unknown backup repository under BACKUP_NOT_FOUND and names it in the message.
 */
package de.solnotor.bpc.api.backup.exception;

import de.solnotor.bpc.api.exception.BpcErrorCode;

import java.util.Map;

public class BackupRepositoryNotFoundException extends BackupException {

    public BackupRepositoryNotFoundException(String repositoryName) {
        // String.valueOf keeps a null name out of Map.of, which rejects nulls.
        super(BpcErrorCode.BACKUP_NOT_FOUND, "There is no backup repository '${repositoryName}'.", Map.of("repositoryName", String.valueOf(repositoryName)));
    }
}
