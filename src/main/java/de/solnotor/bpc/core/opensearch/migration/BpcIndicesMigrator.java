package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.exception.IndexMigrationException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.MapUtil;

/**
 * Brings the back end's own indices to the model version this back end reads (kept in the
 * mapping's _meta.model_version). Model version 1 is the only one so far: an index of it needs no
 * change, an index of a later version cannot be read.
 */
public class BpcIndicesMigrator {

    public static final int CURRENT_MODEL_VERSION = 1;

    private final OpenSearchService oss;

    public BpcIndicesMigrator(OpenSearchService oss) {
        this.oss = oss;
    }

    public void migrateBpcConfigurationIndex() throws IndexMigrationException {
        migrate("bpc-configuration");
    }

    public void migrateBpcNotificationIndex() throws IndexMigrationException {
        migrate("bpc-notification");
    }

    private void migrate(String alias) throws IndexMigrationException {
        try {
            String index = oss.getBpcIndexNameForAlias(alias);
            int modelVersion = oss.getModelVersion(index);
            if (modelVersion > CURRENT_MODEL_VERSION) {
                throw new IndexMigrationException(CoreErrorCode.INDEX_MIGRATION_NOT_ALLOWED_VERSION,
                        "The index '${index}' has the model version ${version}; this back end reads up to ${current}.",
                        MapUtil.mapOf("index", index, "version", modelVersion, "current", CURRENT_MODEL_VERSION), null);
            }
            oss.setModelVersion(index, CURRENT_MODEL_VERSION);
        } catch (OpenSearchRelatedException ex) {
            throw new IndexMigrationException(CoreErrorCode.INDEX_MIGRATION_UNEXPECTED_ERROR, "The migration of '${alias}' failed.", MapUtil.mapOf("alias", alias), ex);
        }
    }
}
