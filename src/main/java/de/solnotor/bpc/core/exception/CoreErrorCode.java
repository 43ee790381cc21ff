package de.solnotor.bpc.core.exception;

import de.solnotor.bpc.api.WebErrorCode;

import javax.ws.rs.core.Response;

/**
 * Each constant pairs an application error number with the HTTP status sent for it through
 * WebErrorCode. Numbers are grouped in blocks per module, and most steps leave gaps for later
 * codes. Nothing here checks that numbers are unique, so a new constant needs an unused number
 * inside its block.
 */
public enum CoreErrorCode implements WebErrorCode {

    // General errors.
    UNEXPECTED(1, Response.Status.INTERNAL_SERVER_ERROR),  // A general/uncaught error occured.
    /**
     * Numbers 2 and 5 to 8 are unused in the general block. An unsupported operation answers 503,
     * not 501.
     */
    UNSUPPORTED_OPERATION(3, Response.Status.SERVICE_UNAVAILABLE),  // An operation/method is not implemented/supported in the receiving Service.
    RS_WS_CLIENT_INIT_FAILED(4, Response.Status.INTERNAL_SERVER_ERROR),  // The initialization of a web service client (e.g. for remote services) failed.
    SERVER_NOT_FOUND(9, Response.Status.NOT_FOUND),
    /**
     * Only an insufficient license answers 403. Expired, failed checks and the instance limit all
     * answer 500.
     */
    LICENSE_UNSUFFICIENT(10, Response.Status.FORBIDDEN), // The license is not valid for the running Builder.
    LICENSE_EXPIRED(11, Response.Status.INTERNAL_SERVER_ERROR), // The license is expired and cannot be used.
    LICENSE_CHECK_FAILED(12, Response.Status.INTERNAL_SERVER_ERROR), // A check for a module license failed. Either there is no license file or it could not be read.
    LICENSE_MODULE_INSTANCE_LIMIT_REACHED(13, Response.Status.INTERNAL_SERVER_ERROR),

    // Module Store
    MODULE_SETTING_INVALID(26, Response.Status.INTERNAL_SERVER_ERROR), // There is no module matching the supplied module reference of the module_setting.
    MODULE_SETTING_NO_ACCESS_RIGHT(27, Response.Status.FORBIDDEN), // The role does not have to rights to access the setting.
    MODULE_SETTINGS_SAVE_FAILED(28, Response.Status.INTERNAL_SERVER_ERROR), // Module settings could not be saved.
    MODULE_SETTINGS_DELETE_FAILED(29, Response.Status.INTERNAL_SERVER_ERROR), // Module settings could not be deleted.
    MODULE_SETTING_NOT_FOUND(30, Response.Status.NOT_FOUND), // The specified module setting could not be found.

    // Authentication Module.
    AUTHENTICATION_UNEXPECTED_STATUS_CODE(500, Response.Status.INTERNAL_SERVER_ERROR),  // The response from for example an identity provider resulted in an unexpected status code.
    /**
     * Authentication codes step by 10 from 500 to 590. 521 and 522 are variants of the login
     * failure at 520.
     */
    AUTHENTICATION_SESSION_CHECK_FAILED(510, Response.Status.INTERNAL_SERVER_ERROR),  // The check for the current session information failed.
    AUTHENTICATION_LOGIN_FAILED(520, Response.Status.INTERNAL_SERVER_ERROR),  // The login failed.
    AUTHENTICATION_FORM_BASED_LOGIN_NOT_SUPPORTED(521, Response.Status.SERVICE_UNAVAILABLE),  // Form based login is currently not supported.
    AUTHENTICATION_CONCURRENT_USER_LIMIT_REACHED(522, Response.Status.FORBIDDEN), // The concurrent user limit was reached.
    AUTHENTICATION_LOGOUT_FAILED(530, Response.Status.INTERNAL_SERVER_ERROR),  // The logout failed.
    /**
     * Only this code answers 401. Failed role and right checks answer 403.
     */
    AUTHENTICATION_UNAUTHORIZED(540, Response.Status.UNAUTHORIZED),  // The operation is not authorized.
    AUTHENTICATION_ROLE_CHECK_FAILED(550, Response.Status.FORBIDDEN),  // The given user does not have the needed role.
    AUTHENTICATION_RIGHT_CHECK_FAILED(560, Response.Status.FORBIDDEN),  // The given user does not have the needed right.
    AUTHENTICATION_INVALID_URL(570, Response.Status.INTERNAL_SERVER_ERROR),  // The receiver url is invalid.
    AUTHENTICATION_RESPONSE_MISSING(580, Response.Status.INTERNAL_SERVER_ERROR),  // The response object is missing.
    AUTHENTICATION_RESPONSE_INVALID(590, Response.Status.INTERNAL_SERVER_ERROR),  // The response object does not contain the correct values.

    // Identity Provider related
    IDENTITY_PROVIDER_NETWORK_ERROR(1000, Response.Status.INTERNAL_SERVER_ERROR), // A network error occurred usually because of an inoperable network.
    IDENTITY_PROVIDER_UNSUPPORTED_OPERATION(1001, Response.Status.SERVICE_UNAVAILABLE), // The operation is not implemented by or not supported by the identity provider.
    /**
     * Statuses do not follow the names: a missing identity provider or user answers 500, not 404.
     */
    IDENTITY_PROVIDER_NOT_FOUND(1002, Response.Status.INTERNAL_SERVER_ERROR), // The identity provider is not available or not correct configured.
    IDENTITY_PROVIDER_CONFIG(1010, Response.Status.INTERNAL_SERVER_ERROR), // The identity provider configuration is incorrect so the requested operation could not be executed.
    IDENTITY_PROVIDER_USER_NOT_FOUND(1020, Response.Status.INTERNAL_SERVER_ERROR), // The user could not be found.
    IDENTITY_PROVIDER_AUTH_FLOW_ERROR(1030, Response.Status.INTERNAL_SERVER_ERROR), // The authentication flow failed.
    IDENTITY_PROVIDER_TOKEN_ERROR(1040, Response.Status.INTERNAL_SERVER_ERROR), // The token provided could not be used.
    IDENTITY_PROVIDER_IMPERSONATE_NOT_ALLOWED(1050, Response.Status.FORBIDDEN), // Impersonation of users is currently not allowed.
    IDENTITY_PROVIDER_SOLNOTOR_TRUSTSTORE_ERROR(1060,Response.Status.INTERNAL_SERVER_ERROR),

    // Database-Module.
    DATABASE_EXCEPTION(11000, Response.Status.INTERNAL_SERVER_ERROR),  // A database related exception occurred.
    /**
     * 11011 breaks the step of 10 used in the rest of the database block.
     */
    DATABASE_DATASOURCE_CONFIG_FAILURE(11011, Response.Status.INTERNAL_SERVER_ERROR),  // A generic error for any kind of datasource related issues.
    /**
     * The database codes from 11020 on answer 400, treating the bad connection, table or column as
     * caller input.
     */
    DATABASE_INVALID_CONNECTION(11020, Response.Status.BAD_REQUEST),  // The given connection information does not match for a valid connection.
    DATABASE_TABLE_NOT_FOUND(11030, Response.Status.BAD_REQUEST),  // The requested database table does not exist.
    DATABASE_COLUMN_NOT_FOUND(11040, Response.Status.BAD_REQUEST),  // The requested column in a database table does not exist.

    // OpenSearch-Module.
    OPENSEARCH_EXCEPTION(12000, Response.Status.INTERNAL_SERVER_ERROR),  // A OpenSearch related dedicated exception occurred.
    OPENSEARCH_MAPPING(12010, Response.Status.INTERNAL_SERVER_ERROR),  // Something went wrong while building or configuring the OpenSearch Index.

    // Audit related
    AUDITLOG_UNAUTHORIZED(19000, Response.Status.UNAUTHORIZED), // Rest interface: Authorization failed.

    // Log Service
    LOG_SERVICE_UNAUTHORIZED(20000, Response.Status.UNAUTHORIZED), // An operation was performed without sufficient rights.
    /**
     * The log service uses 20000 to 20002 for general errors, the 20100s for database mode and the
     * 20200s for OpenSearch mode.
     */
    LOG_SERVICE_MAINTENANCE(20001, Response.Status.SERVICE_UNAVAILABLE), // An operation was performed while the logging service is in maintenance mode.
    LOG_SERVICE_MISSING_SERVICE(20002, Response.Status.INTERNAL_SERVER_ERROR), // The requested service is not running.
    LOG_SERVICE_DB_LOGGING_FAILED(20100, Response.Status.INTERNAL_SERVER_ERROR), // The logging of a log entry to the database failed.
    LOG_SERVICE_DB_DELETE_FAILED(20101, Response.Status.INTERNAL_SERVER_ERROR), // The deletion of log entries in the database failed.
    LOG_SERVICE_DB_WRONG_TABLE_NAME(20102, Response.Status.INTERNAL_SERVER_ERROR), // The database table name of the system parameter table is wrong or the table does not exist.
    LOG_SERVICE_DB_TABLE_MISSING(20103, Response.Status.INTERNAL_SERVER_ERROR), // A required table like system parameter does not exist.
    LOG_SERVICE_DB_COLUMN_MISSING(20104, Response.Status.INTERNAL_SERVER_ERROR), // A required column in the system parameter table does not exist.
    LOG_SERVICE_DB_GET_METADATA_FAILED(20105, Response.Status.INTERNAL_SERVER_ERROR), // The JDBC driver respective the database connection did not deliver the requested metadata.
    LOG_SERVICE_DB_NOT_SUPPORTED(20106, Response.Status.SERVICE_UNAVAILABLE), // An operation was attempted on a Log Service in DB mode and it is not supported for database logging.

    // Log Service - ES mode
    LOG_SERVICE_ES_FAILURE(20201, Response.Status.INTERNAL_SERVER_ERROR), // An operation with OpenSearch related implications failed.
    LOG_SERVICE_ES_FIELD_MISSING(20202, Response.Status.INTERNAL_SERVER_ERROR), // A field/property is not available while deserialization.
    LOG_SERVICE_ES_LOGGING_FAILED(20203, Response.Status.INTERNAL_SERVER_ERROR), // The logging of a log entry to OpenSearch failed.
    LOG_SERVICE_ES_DELETE_FAILED(20204, Response.Status.INTERNAL_SERVER_ERROR), // The deletion of log entries in OpenSearch failed.
    /**
     * Answers 416 when a query has more hits than the size limit.
     */
    LOG_SERVICE_ES_QUERY_RANGE_LIMIT(20205, Response.Status.REQUESTED_RANGE_NOT_SATISFIABLE), // There were more hits/results than the size limit.

    // Deployment related
    DEPLOYMENT_MODULE_NOT_FOUND(21010, Response.Status.BAD_REQUEST), // A module template does not exist in the template relation table table.
    DEPLOYMENT_MODULE_INSTANCE_NOT_FOUND(21020, Response.Status.BAD_REQUEST), // A module instance or special handling module instance (independent of instance or based on module) does not exist in the instance relation table table
    DEPLOYMENT_MODULE_NOT_INSTANTIABLE(21030, Response.Status.NOT_ACCEPTABLE), // An instance of a special handling module could not be instantiated.
    DEPLOYMENT_DELETE_MODULE_SETTING_FAILED(21040, Response.Status.INTERNAL_SERVER_ERROR), // A module template setting could not be deleted.
    DEPLOYMENT_DELETE_MODULE_INSTANCE_SETTING_FAILED(21050, Response.Status.INTERNAL_SERVER_ERROR), // A module instance setting could not be deleted.
    DEPLOYMENT_DATA_MISSING(21060, Response.Status.BAD_REQUEST), // Required data for deserialization could not be found (e.g. a module dependency).

    // Remote Deployment system related.
    DEPLOYMENT_SYSTEM_UNEXPECTED_ERROR(21500, Response.Status.INTERNAL_SERVER_ERROR),  // A general/uncaught error occurred.
    /**
     * The remote deployment block runs from 21500 to 21551. The 2154x codes cover bundles and
     * files, the 2155x codes cover indices.
     */
    DEPLOYMENT_SYSTEM_MODEL_VERSION_ERROR(21510, Response.Status.INTERNAL_SERVER_ERROR),  // The version of the model and the versions of the elements of the model does not match.
    DEPLOYMENT_SYSTEM_UNEXPECTED_STATUS_CODE(21520, Response.Status.INTERNAL_SERVER_ERROR),  // The response from for example an identity provider resulted in an unexpected status code.
    DEPLOYMENT_SYSTEM_RESPONSE_MISSING(21530, Response.Status.INTERNAL_SERVER_ERROR),  // The response object is missing.
    DEPLOYMENT_BUNDLE_NOT_FOUND(21540, Response.Status.NOT_FOUND),  // The requested bundle could not be found.
    DEPLOYMENT_BUNDLE_NOT_DOWNLOADABLE(21541, Response.Status.INTERNAL_SERVER_ERROR),  // The requested bundle could not be downloaded.
    DEPLOYMENT_FILE_NOT_UPLOADABLE(21542, Response.Status.INTERNAL_SERVER_ERROR),  // The requested resource could not be uploaded.
    DEPLOYMENT_INDEX_COPY_TO_SAME_SYSTEM_ERROR(21550, Response.Status.INTERNAL_SERVER_ERROR),  // Copying indices to the same system is not possible.
    DEPLOYMENT_INDEX_ALIAS_ERROR(21551, Response.Status.INTERNAL_SERVER_ERROR),

    // Performance Measurement
    PERFORMANCE_MEASUREMENT_FAILED(21700, Response.Status.INTERNAL_SERVER_ERROR), // The measurement of the performance of a given resource failed.

    // Frontend-Logging
    FRONTEND_LOGGING_FAILED(21800, Response.Status.INTERNAL_SERVER_ERROR), // The logging from the frontend was not accessible

    // Internationalization (i18n)
    INTERNATIONALIZATION_LANGUAGE_NOT_FOUND(22000, Response.Status.NOT_FOUND),  // The requested language could not be found.

    // Replication-Module
    REPLICATION_SETTING_MISSING(23000, Response.Status.INTERNAL_SERVER_ERROR),  // A replication setting is missing.
    REPLICATION_SETTING_INVALID(23010, Response.Status.INTERNAL_SERVER_ERROR),  // An invalid replication setting was provided.
    /**
     * 23015 sits between setting and job codes, so job codes start at 23020.
     */
    REPLICATION_DISABLED(23015, Response.Status.SERVICE_UNAVAILABLE),  // The requested operation can only be executed if the replication is enabled.
    REPLICATION_JOB_NOT_FOUND(23020, Response.Status.NOT_FOUND),  // The requested replication job could not be found.
    /**
     * Running-state clashes answer 409 so a caller can retry later.
     */
    REPLICATION_JOB_ALREADY_RUNNING(23021, Response.Status.CONFLICT),  // The requested operation is not possible as the job with the same id is already running.
    REPLICATION_JOB_DISABLED(23022, Response.Status.CONFLICT),  // The requested operation is not possible as the job has an disabled state.
    REPLICATION_JOB_SHADOW_COPY_RUNNING(23023, Response.Status.CONFLICT),  // The requested operation is not possible as another job of the off-line type is running.
    REPLICATION_JOB_INDEX_PREPARATION_FAILED(23030, Response.Status.INTERNAL_SERVER_ERROR),  // The preparations for a job type on target index failed.

    // HTTP Proxy
    HTTPPROXY_ILLEGAL_ACCESS(24000, Response.Status.FORBIDDEN),  // Access to a forbidden network was tried via the http proxy
    HTTPPROXY_MALFORMED_URL(24010, Response.Status.BAD_REQUEST),  // Invalid URL format
    /**
     * A proxy timeout answers 504 and a refused connection 503.
     */
    HTTPPROXY_CONNECTION_TIMEOUT(24020, Response.Status.GATEWAY_TIMEOUT),
    HTTPPROXY_CONNECTION_REFUSED(24030, Response.Status.SERVICE_UNAVAILABLE),

    // Backup-Module
    BACKUP_ACTIVATION_FAILED(25020, Response.Status.CONFLICT),  // A backup could not be activated.
    /**
     * Activation, restore and download failures answer 409. Creation, repository and delete
     * failures answer 500.
     */
    BACKUP_RESTORE_FAILED(25030, Response.Status.CONFLICT),  // A backup could not be restored.
    BACKUP_DOWNLOAD_FAILED(25040, Response.Status.CONFLICT),  // A backup could not be downloaded.
    BACKUP_CREATION_FAILED(25050, Response.Status.INTERNAL_SERVER_ERROR),  // A backup could not be created.
    BACKUP_REPOSITORY_FAILURE(25060, Response.Status.INTERNAL_SERVER_ERROR),  // A issue related to the backup repository occurred.
    BACKUP_DELETE_FAILED(25070, Response.Status.INTERNAL_SERVER_ERROR),  // A backup could not be deleted.

    // DataLock
    DATA_LOCK_INDEX_NOT_FOUND(25500, Response.Status.NOT_FOUND),
    /**
     * Both data lock codes answer 404. Only the number tells a missing index (25500) from a
     * missing item (25510).
     */
    DATA_LOCK_ITEM_NOT_FOUND(25510, Response.Status.NOT_FOUND),

    // Local-Settings
    LOCAL_SETTING_NOT_FOUND(27000, Response.Status.NOT_FOUND),  // The requested local setting could not be found/determined.
    LOCAL_SETTING_UPDATE_ALREADY_IN_PROGRESS(27005, Response.Status.CONFLICT),  // The local settings are already updated at the moment.
    LOCAL_SETTING_INVALID_INPUT(27010, Response.Status.NOT_ACCEPTABLE),  // The provided value could not be parsed to a value of local setting.

    /**
     * The lookup join block starts at 28000 and has no heading of its own.
     */
    LOOKUP_JOIN_SETTING_INVALID(28000, Response.Status.INTERNAL_SERVER_ERROR),  // The provided lookup string is invalid.
    LOOKUP_JOIN_REPLICATION_JOB_NOT_FOUND(28010, Response.Status.NOT_FOUND),  // A provided replication job id in a lookup string does not reference an existing replication job.
    LOOKUP_JOIN_OPENSEARCH_LOGGING_DISABLED(28020, Response.Status.INTERNAL_SERVER_ERROR),  // The ES logging is disabled.

    // Index-Migration-Module
    INDEX_MIGRATION_UNEXPECTED_ERROR(29000, Response.Status.INTERNAL_SERVER_ERROR),  // A general/uncaught error occurred.
    INDEX_MIGRATION_ALIAS_WITH_MULTIPLE_INDICES(29010, Response.Status.INTERNAL_SERVER_ERROR),  // An alias pointing to multiple indices in unexpected.
    INDEX_MIGRATION_INDEX_EXISTS_ALREADY(29020, Response.Status.INTERNAL_SERVER_ERROR),  // A possible index already exist.
    INDEX_MIGRATION_NOT_ALLOWED_VERSION(29030, Response.Status.INTERNAL_SERVER_ERROR), // Index migration for current version is not allowed.

    // AuditLogger
    AUDIT_LOGGER_LOGGING_FAILED(30000, Response.Status.INTERNAL_SERVER_ERROR),  // The Audit-Logger Module could not succesfully audit-log the required data.

    // Reindex action related
    REINDEX_ACTION_GENERAL_ERROR(31000, Response.Status.INTERNAL_SERVER_ERROR), // General reindex action error
    REINDEX_ACTION_ALREADY_STARTED(31001, Response.Status.CONFLICT), // Reindex action is already running
    REINDEX_ACTION_ALIAS_MISUSAGE(31010, Response.Status.CONFLICT), // Alias points to wrong source index name
    REINDEX_ACTION_INDEX_NOT_FOUND(31020, Response.Status.NOT_FOUND), // Source index is not found
    REINDEX_ACTION_INDEX_EXISTS_ALREADY(31030, Response.Status.CONFLICT), // New index exists already, cannot create it again
    REINDEX_ACTION_INDEX_CREATION_FAILED(31040, Response.Status.INTERNAL_SERVER_ERROR), // Index creation failed
    REINDEX_ACTION_REINDEX_FAILED(31050, Response.Status.INTERNAL_SERVER_ERROR), // Reindex failed (there are only a few failure situations due to document typing)
    REINDEX_ACTION_ALIAS_SWITCHING_FAILED(31060, Response.Status.INTERNAL_SERVER_ERROR), // Alias switching failed
    REINDEX_ACTION_UPDATE_INDEX_SETTINGS_FAILED(31070, Response.Status.INTERNAL_SERVER_ERROR), // Index can not be unlocked

    // Configuration of the update mapping-field-types of the new index
    IM_EXCEPTION(33000, Response.Status.INTERNAL_SERVER_ERROR),  // General error about update the mapping field-types of the new index
    IM_USER_NOT_FOUND(33010, Response.Status.INTERNAL_SERVER_ERROR),  // Failed to get the technical user by module reference
    IM_NOT_FOUND(33020, Response.Status.INTERNAL_SERVER_ERROR),

    // ESLoggerService - Replication related data logging
    REPLICATION_JOBS_LOGGING_FAILED(34000, Response.Status.INTERNAL_SERVER_ERROR), // OpenSearch-Replication-Jobs not logged

    // Notifications
    NOTIFICATION_FAILED(35000, Response.Status.INTERNAL_SERVER_ERROR),
    NOTIFICATION_NOT_FOUND(35001, Response.Status.NOT_FOUND),

    // BOM Web Errors
    BOM_MISSING_INPUT(35200, Response.Status.INTERNAL_SERVER_ERROR), // Required input values are missing.
    /**
     * The closing semicolon is on its own line, so new constants go above it, each followed by a
     * comma.
     */
    BOM_NOT_FOUND(35201, Response.Status.NOT_FOUND) // The BOM cannot be found
    ;

    /**
     * Application error number, separate from the HTTP status: DATA_LOCK_ITEM_NOT_FOUND is 25510
     * with status 404.
     */
    private final int number;
    private final Response.Status responseStatus;

    /**
     * Enum constructors are private anyway. Both values are fixed per constant when the enum is
     * loaded.
     */
    private CoreErrorCode(final int number, final Response.Status responseStatus) {
        this.number = number;
        this.responseStatus = responseStatus;
    }

    @Override
    public int getNumber() {
        return this.number;
    }

    @Override
    public Response.Status getResponseStatus() {
        return this.responseStatus;
    }

}
