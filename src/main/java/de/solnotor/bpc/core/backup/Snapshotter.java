/*
 * Wraps the OpenSearch snapshot client reached through the service: listing, reading, creating and
 * deleting snapshots, checking and creating repositories, and restoring. Each public method maps
 * IOException and OpenSearchException to OpenSearchRelatedException, and the reads turn a missing
 * repository into BackupRepositoryNotFoundException. Snapshot results leave this class as
 * BackupSnapshotInfoImpl via toInfo. The three restore variants differ only in how they build the
 * RestoreSnapshotRequest; the shared restore step then adds the alias, global-state and wait
 * flags.
 */
package de.solnotor.bpc.core.backup;

import de.solnotor.bpc.api.backup.BackupSnapshotInfo;
import de.solnotor.bpc.api.backup.exception.BackupRepositoryNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;

import org.opensearch.OpenSearchException;
import org.opensearch.action.admin.cluster.repositories.get.GetRepositoriesRequest;
import org.opensearch.action.admin.cluster.repositories.put.PutRepositoryRequest;
import org.opensearch.action.admin.cluster.snapshots.create.CreateSnapshotRequest;
import org.opensearch.action.admin.cluster.snapshots.delete.DeleteSnapshotRequest;
import org.opensearch.action.admin.cluster.snapshots.get.GetSnapshotsRequest;
import org.opensearch.action.admin.cluster.snapshots.restore.RestoreSnapshotRequest;
import org.opensearch.action.admin.cluster.snapshots.restore.RestoreSnapshotResponse;
import org.opensearch.client.RequestOptions;
import org.opensearch.core.rest.RestStatus;
import org.opensearch.snapshots.SnapshotInfo;
import org.opensearch.snapshots.SnapshotState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The snapshot calls of the backups. Snapshots leave the cluster state out; restores wait until
 * they are done and, with includeAliases false, do not give restored copies the aliases the
 * indices had.
 */
public class Snapshotter {

    private final OpenSearchService oss;

    public Snapshotter(OpenSearchService oss) {
        this.oss = oss;
    }

    /**
     * A missing repository is told apart from other 404s, such as an unknown snapshot, by the
     * error type text in the message. String.valueOf keeps a null message from throwing.
     */
    private static boolean isMissingRepository(OpenSearchException ex) {
        return ex.status() == RestStatus.NOT_FOUND && String.valueOf(ex.getMessage()).contains("repository_missing_exception");
    }

    /**
     * The index list is copied, so the info does not share SnapshotInfo's list; startTime is in
     * epoch milliseconds.
     */
    private static BackupSnapshotInfo toInfo(SnapshotInfo info) {
        return new BackupSnapshotInfoImpl(info.snapshotId().getName(), new ArrayList<>(info.indices()), info.startTime());
    }

    public List<BackupSnapshotInfo> getAllSnapshots(String repositoryName) throws BackupRepositoryNotFoundException, OpenSearchRelatedException {
        try {
            List<BackupSnapshotInfo> snapshots = new ArrayList<>();
            // A repository with no snapshots yields an empty list, not an exception.
            for (SnapshotInfo info : oss.getClient().snapshot().get(new GetSnapshotsRequest(repositoryName), RequestOptions.DEFAULT).getSnapshots()) {
                snapshots.add(toInfo(info));
            }
            return snapshots;
        } catch (OpenSearchException ex) {
            if (isMissingRepository(ex)) {
                throw new BackupRepositoryNotFoundException(repositoryName);
            }
            throw new OpenSearchRelatedException(ex);
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    /** The snapshot, or null when the repository has none of that name. */
    public BackupSnapshotInfo getSnapshot(String repositoryName, String snapshotName) throws BackupRepositoryNotFoundException, OpenSearchRelatedException {
        try {
            List<SnapshotInfo> infos = oss.getClient().snapshot().get(new GetSnapshotsRequest(repositoryName, new String[]{snapshotName}), RequestOptions.DEFAULT).getSnapshots();
            return infos.isEmpty() ? null : toInfo(infos.get(0));
        } catch (OpenSearchException ex) {
            if (isMissingRepository(ex)) {
                throw new BackupRepositoryNotFoundException(repositoryName);
            }
            // Any other 404, for example an unknown snapshot name, means there is no such snapshot
            // rather than an error.
            if (ex.status() == RestStatus.NOT_FOUND) {
                return null;
            }
            throw new OpenSearchRelatedException(ex);
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    public boolean existsBackupRepository(String repositoryName) throws OpenSearchRelatedException {
        try {
            // The response is ignored; only whether the call throws matters.
            oss.getClient().snapshot().getRepository(new GetRepositoriesRequest(new String[]{repositoryName}), RequestOptions.DEFAULT);
            return true;
        } catch (OpenSearchException ex) {
            if (isMissingRepository(ex)) {
                return false;
            }
            // Any OpenSearch error other than a missing repository is rethrown instead of
            // answering false.
            throw new OpenSearchRelatedException(ex);
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    /** Creates or replaces the repository: {"type": ..., "settings": {...}}. */
    @SuppressWarnings("unchecked")
    public void createBackupRepository(String repositoryName, Map<String, Object> definition) throws OpenSearchRelatedException {
        try {
            // The type is cast straight from the map. Settings are added only when they are
            // present as a map; otherwise the repository gets no settings.
            PutRepositoryRequest request = new PutRepositoryRequest(repositoryName).type((String) definition.get("type"));
            if (definition.get("settings") instanceof Map) {
                request.settings((Map<String, Object>) definition.get("settings"));
            }
            oss.getClient().snapshot().createRepository(request, RequestOptions.DEFAULT);
        } catch (IOException | OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    /** The finished snapshot; null when it did not succeed. */
    public BackupSnapshotInfo createSnapshot(String repositoryName, String snapshotName, Set<String> indices) throws OpenSearchRelatedException {
        try {
            // waitForCompletion makes the response carry the final SnapshotInfo, so its state can
            // be checked below.
            SnapshotInfo info = oss.getClient().snapshot().create(new CreateSnapshotRequest(repositoryName, snapshotName)
                    .indices(indices.toArray(new String[0])).includeGlobalState(false).waitForCompletion(true), RequestOptions.DEFAULT).getSnapshotInfo();
            // Partial and failed snapshots both give null, so callers cannot tell them apart from
            // the return value.
            return info == null || info.state() != SnapshotState.SUCCESS ? null : toInfo(info);
        } catch (IOException | OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    public void deleteSnapshot(String repositoryName, String snapshotName) throws OpenSearchRelatedException {
        try {
            // Errors, including an unknown snapshot name, surface as OpenSearchRelatedException.
            oss.getClient().snapshot().delete(new DeleteSnapshotRequest(repositoryName, snapshotName), RequestOptions.DEFAULT);
        } catch (IOException | OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    public void restoreSingleSnapshotIndex(String repositoryName, String snapshotName, String indexName, String restoreToIndexName, boolean includeAliases)
            throws OpenSearchRelatedException {
        // Pattern.quote makes dots and other regex characters in the index name literal, and
        // quoteReplacement keeps $ or \ in the target name from being read as group references.
        // Example: restoring logs.a to logs.a_copy uses the quoted pattern of logs.a, which
        // matches only that name. Since only that index is restored, the restored copy is named
        // logs.a_copy.
        restore(new RestoreSnapshotRequest(repositoryName, snapshotName).indices(indexName)
                .renamePattern(Pattern.quote(indexName)).renameReplacement(Matcher.quoteReplacement(restoreToIndexName)), includeAliases);
    }

    public void restoreAllSnapshotIndices(String repositoryName, String snapshotName, boolean includeAliases) throws OpenSearchRelatedException {
        // With no rename pattern, each index is restored under its name in the snapshot.
        restore(new RestoreSnapshotRequest(repositoryName, snapshotName), includeAliases);
    }

    /** Restores every index of the snapshot under the name the pattern and replacement make of it. */
    public void restoreSnapshotIndices(String repositoryName, String snapshotName, String renamePattern, String renameReplacement, boolean includeAliases)
            throws OpenSearchRelatedException {
        // The pattern is a raw regular expression applied to each index name. Example: the pattern
        // (.+) with the replacement restored_$1 restores index a as restored_a.
        restore(new RestoreSnapshotRequest(repositoryName, snapshotName).renamePattern(renamePattern).renameReplacement(renameReplacement), includeAliases);
    }

    private void restore(RestoreSnapshotRequest request, boolean includeAliases) throws OpenSearchRelatedException {
        try {
            RestoreSnapshotResponse response = oss.getClient().snapshot().restore(request.includeAliases(includeAliases)
                    .includeGlobalState(false).waitForCompletion(true), RequestOptions.DEFAULT);
            // A missing restore info or any failed shard counts as a failure. The
            // OpenSearchException thrown here is caught by the catch below and reaches callers
            // wrapped like every other error.
            if (response.getRestoreInfo() == null || response.getRestoreInfo().failedShards() > 0) {
                throw new OpenSearchException("The restore of snapshot " + request.snapshot() + " failed.");
            }
        } catch (IOException | OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }
}
