/*
 * Reports an unknown backup job under BACKUP_NOT_FOUND and names the job in the message.
 */
package de.solnotor.bpc.api.backup.exception;

import de.solnotor.bpc.api.exception.BpcErrorCode;

import java.util.Map;

public class BackupJobNotFoundException extends BackupException {

    public BackupJobNotFoundException(String backupJobIdentifier) {
        // Map.of rejects null values, so String.valueOf turns a null identifier into "null".
        super(BpcErrorCode.BACKUP_NOT_FOUND, "There is no backup job '${backupJobIdentifier}'.", Map.of("backupJobIdentifier", String.valueOf(backupJobIdentifier)));
    }
}
