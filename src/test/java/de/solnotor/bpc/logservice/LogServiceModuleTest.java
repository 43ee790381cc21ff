/*
 * Runs the log service module against the running backend, with OpenSearch as the store in three
 * tests and a PostgreSQL database in one. The shared backend is started once in start and stopped
 * in stop. Every instance is built by instance(), which appends the same "keys" and "fields"
 * settings to the ones each test gives. logData() makes the entries: each parent carries two
 * children, "c1" and "c2". The OpenSearch tests refresh the indices, or poll with awaitTrue,
 * before reading, because written documents are only found by searches after a refresh. The
 * database test creates its own data source and tables, and deletes that data source at the end.
 */
package de.solnotor.bpc.logservice;

import de.solnotor.bpc.BackendTestSupport;
import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.LogServiceException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.backendconnections.BackendConnectionsModule;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.logservice.resource.LogData;
import de.solnotor.bpc.module.simple.SimpleModuleConfig;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LogServiceModuleTest {

    /**
     * Parents are identified by "id" alone. Children are identified by the comma-separated pair
     * parent_id,child_id.
     */
    private static final Map<String, Object> KEYS = Map.of("parent", Map.of("idColumns", "id"), "child", Map.of("idColumns", "parent_id,child_id"));

    @BeforeAll
    static void start() throws Exception {
        BackendTestSupport.start();
    }

    @AfterAll
    static void stop() throws Exception {
        BackendTestSupport.stop();
    }

    private static LogServiceModule module() throws Exception {
        return (LogServiceModule) BackendTestSupport.service(ModuleManager.class).getModuleById(LogServiceModule.MODULE_ID);
    }

    /** Instances are built directly: without a licence none can be created. */
    private static LogServiceModuleInstance instance(String id, SimpleSettingImpl... settings) throws Exception {
        // The varargs are copied into an ArrayList because List.of is immutable and two more
        // settings are appended.
        List<SimpleSettingImpl> all = new ArrayList<>(List.of(settings));
        all.add(new SimpleSettingImpl("keys", KEYS));
        // "secret" is marked skipOS and skipDB, and the OpenSearch test asserts that it never
        // comes back. "name" and the children's "text" are not declared here, yet they are still
        // written.
        all.add(new SimpleSettingImpl("fields", Map.of("parent", Map.of("id", Map.of("type", "text"), "amount", Map.of("type", "integer"),
                "created", Map.of("type", "timestamp"), "secret", Map.of("type", "text", "skipOS", true, "skipDB", true)),
                "child", Map.of("parent_id", Map.of("type", "text"), "child_id", Map.of("type", "text")))));
        return new LogServiceModuleInstance(module(), new SimpleModuleConfig(all), id, null);
    }

    private static LogServiceModuleInstance openSearchInstance() throws Exception {
        return instance("logs_os", new SimpleSettingImpl("opensearch", Map.of("enabled", true,
                "parent", Map.of("index", "test-log-parent"), "child", Map.of("index", "test-log-child"))));
    }

    private static LogData logData(String... parentIds) {
        LogData logData = new LogData();
        logData.entries = new ArrayList<>();
        for (String parentId : parentIds) {
            LogData.LogDataEntry entry = new LogData.LogDataEntry();
            // The map is a HashMap copy so that tests can add keys later, as the broken batch
            // does. The amount is the id length times 10, so "p1" gives 20, "p22" gives 30 and
            // "p333" gives 40.
            entry.parent = new HashMap<>(Map.of("id", parentId, "name", "order " + parentId, "amount", parentId.length() * 10,
                    "created", "sysdate", "secret", "hidden"));
            entry.childs = List.of(Map.of("parent_id", parentId, "child_id", "c1", "text", "first"),
                    Map.of("parent_id", parentId, "child_id", "c2", "text", "second"));
            logData.entries.add(entry);
        }
        return logData;
    }

    private static void refresh() throws Exception {
        BackendTestSupport.service(OpenSearchService.class).refreshIndices("test-log-parent", "test-log-child");
    }

    @Test
    void anEmptyEntryListIsRefused() throws Exception {
        LogData empty = new LogData();
        empty.entries = List.of();
        // With no entries, log refuses the input with VALIDATION_MISSING_INPUT.
        LogServiceException refused = assertThrows(LogServiceException.class, () -> module().log(true, openSearchInstance(), empty));
        assertEquals(BpcErrorCode.VALIDATION_MISSING_INPUT, refused.getErrorCode());
    }

    @Test
    void logDataIsWrittenReadAndDeletedInOpenSearch() throws Exception {
        LogServiceModule module = module();
        LogServiceModuleInstance instance = openSearchInstance();
        module.log(false, instance, logData("p1", "p22"));
        module.log(true, instance, logData("p333"));
        // Polls until "p333" can be read back after a refresh. An exception while waiting counts
        // as "not yet" rather than as a failure.
        BackendTestSupport.awaitTrue(() -> {
            try {
                refresh();
                return module.getLogData(instance, "p333").entries.get(0).parent != null;
            } catch (Exception notYet) {
                return false;
            }
        });

        // Sorted by id descending, the ids run "p333", "p22", "p1". Position 1 with a page size of
        // 1 therefore yields "p22". The final true brings back its two children.
        LogData page = module.getLogData(instance, "UTC", 1, 1, null, null, "id:DESC", null, true);
        assertEquals(1, page.entries.size());
        assertEquals("p22", page.entries.get(0).parent.get("id"));
        assertEquals(2, page.entries.get(0).childs.size());
        assertTrue(!page.entries.get(0).parent.containsKey("secret"));
        // The "sysdate" value written for "created" is expected to come back as a date string that
        // starts with a four-digit year.
        assertTrue(String.valueOf(page.entries.get(0).parent.get("created")).matches("\\d{4}-.*"));

        // The query matches "order p333" and "order p1". The filter amount >= 30 then drops "p1"
        // (20) and keeps "p333" (40). The final false leaves childs null.
        LogData filtered = module.getLogData(instance, "UTC", 0, 10, "name:p333 OR name:p1",
                "[{\"field\":\"amount\",\"operator\":\"gte\",\"value\":30}]", null, null, false);
        assertEquals(List.of("p333"), filtered.entries.stream().map(entry -> entry.parent.get("id")).toList());
        assertEquals(null, filtered.entries.get(0).childs);

        // Asking for parent "p1" and child "c2" returns the parent together with only that child.
        LogData one = module.getLogData(instance, "p1", "c2");
        assertEquals("second", one.entries.get(0).childs.get(0).get("text"));
        assertEquals("p1", one.entries.get(0).parent.get("id"));

        module.deleteChildEntries(instance, "p1", List.of("c1"));
        refresh();
        // Deleting "c1" leaves "p1" with "c2" alone.
        assertEquals(1, module.getLogData(instance, "p1").entries.get(0).childs.size());

        module.deleteEntries(instance, List.of("p1"));
        refresh();
        assertEquals(List.of("p333", "p22"), module.getLogData(instance, "UTC", 0, 10, null, null, null, null, true)
                .entries.stream().map(entry -> entry.parent.get("id")).toList());
        // Deleting parent "p1" is expected to remove its children from the child index too, so no
        // child document with parent_id "p1" remains.
        assertEquals(0, BackendTestSupport.service(OpenSearchService.class).getClient()
                .count(new org.opensearch.client.core.CountRequest("test-log-child").query(
                        org.opensearch.index.query.QueryBuilders.termQuery("parent_id.raw", "p1")), org.opensearch.client.RequestOptions.DEFAULT).getCount());
    }

    @Test
    void percolatorsTellTheSessionsOfTheirRolesAboutMatchingEntries() throws Exception {
        LogServiceModule module = module();
        // This instance names only a parent index, and no child index.
        LogServiceModuleInstance instance = instance("logs_perc", new SimpleSettingImpl("opensearch", Map.of("enabled", true,
                "parent", Map.of("index", "test-perc-parent"))));
        module.log(false, instance, logData("p0"));
        OpenSearchService oss = BackendTestSupport.service(OpenSearchService.class);
        // A percolator document is indexed straight into the parent index and watches for id "p9"
        // on behalf of the role bpcadmin. The IMMEDIATE refresh makes it visible before the next
        // log call.
        oss.getClient().index(new org.opensearch.action.index.IndexRequest("test-perc-parent").id("watch-p9")
                .source(Map.of("_percolator_query", Map.of("term", Map.of("id.raw", "p9")), "roles", List.of("bpcadmin")))
                .setRefreshPolicy(org.opensearch.action.support.WriteRequest.RefreshPolicy.IMMEDIATE), org.opensearch.client.RequestOptions.DEFAULT);
        // The session id is the cookie value after its first "=".
        String sessionId = BackendTestSupport.signIn("bpcadmin").cookie().split("=", 2)[1];
        // The list is thread-safe because awaitTrue reads it while the registered sender appends
        // to it.
        List<String> messages = new CopyOnWriteArrayList<>();
        BackendTestSupport.service(de.solnotor.bpc.api.ClientSessionManager.class).addWebsocketSender(sessionId, messages::add);

        module.log(false, instance, logData("p9", "p8"));
        // Logging "p9" and "p8" should send a message that names the watch "watch-p9", lists only
        // "p9" and marks it as not deleted.
        BackendTestSupport.awaitTrue(() -> messages.stream().anyMatch(message -> message.contains("\"watch-p9\"") && message.contains("[\"p9\"]")
                && message.contains("\"deleted\":false")));
        module.deleteEntries(instance, List.of("p9"));
        // Deleting "p9" should send a second message for "p9", marked as deleted.
        BackendTestSupport.awaitTrue(() -> messages.stream().anyMatch(message -> message.contains("[\"p9\"]") && message.contains("\"deleted\":true")));
        oss.refreshIndices("test-perc-parent");
        // Only "p8" and "p0" are expected as entries, so neither the percolator document nor the
        // deleted "p9" is listed.
        assertEquals(List.of("p8", "p0"), module.getLogData(instance, "UTC", 0, 10, null, null, null, null, false)
                .entries.stream().map(entry -> entry.parent.get("id")).toList());
    }

    @Test
    void logDataIsWrittenAndDeletedInTheDatabase() throws Exception {
        InstantiableModule connections = (InstantiableModule) BackendTestSupport.service(ModuleManager.class).getModuleById(BackendConnectionsModule.MODULE_ID);
        connections.createModuleInstance("logdb", BackendConnectionsModule.INSTANCE_TYPE_DATA_SOURCE, new SimpleModuleConfig(List.of(
                new SimpleSettingImpl("url", "jdbc:postgresql://127.0.0.1:5432/bpc"),
                new SimpleSettingImpl("user", "bpc"), new SimpleSettingImpl("password", "bpc"))));
        DatabaseManager databaseManager = BackendTestSupport.service(DatabaseManager.class);
        // Polls until the new data source hands out a connection, because the instance created
        // just before is not usable at once.
        BackendTestSupport.awaitTrue(() -> {
            try (Connection connection = databaseManager.getDataSource("logdb").getConnection()) {
                return true;
            } catch (Exception notYet) {
                return false;
            }
        });
        try (Connection connection = databaseManager.getDataSource("logdb").getConnection(); Statement statement = connection.createStatement()) {
            // The tables are dropped and recreated, so every run starts empty. Only log_parent has
            // a primary key.
            statement.execute("DROP TABLE IF EXISTS log_parent, log_child");
            statement.execute("CREATE TABLE log_parent (id varchar(20) PRIMARY KEY, name varchar(50), amount integer, created timestamp)");
            statement.execute("CREATE TABLE log_child (parent_id varchar(20), child_id varchar(20), text varchar(50))");
        }
        LogServiceModule module = module();
        LogServiceModuleInstance instance = instance("logs_db", new SimpleSettingImpl("rdms", Map.of("enabled", true,
                "rdmsDataSourceName", "logdb", "rdmsTimeZone", "UTC", "parent", Map.of("table", "log_parent"), "child", Map.of("table", "log_child"))));

        // "p1" is logged twice, yet the expected counts are 3 parents and 6 children (3 × 2).
        // Logging "p1" again must therefore not add rows.
        module.log(false, instance, logData("p1", "p22"));
        module.log(false, instance, logData("p1"));
        module.log(true, instance, logData("p333"));
        BackendTestSupport.awaitTrue(() -> rows(databaseManager, "SELECT count(*) FROM log_parent") == 3);
        assertEquals(6, rows(databaseManager, "SELECT count(*) FROM log_child WHERE child_id IS NOT NULL"));
        // The "sysdate" value is expected to end up as a non-null timestamp in every row.
        assertEquals(3, rows(databaseManager, "SELECT count(*) FROM log_parent WHERE created IS NOT NULL"));

        // a batch fails as a whole: the first entry is not kept when the second names an unknown column
        LogData broken = logData("p4", "p5");
        broken.entries.get(1).parent.put("unknown", 1);
        LogServiceException missing = assertThrows(LogServiceException.class, () -> module.log(false, instance, broken));
        assertEquals(CoreErrorCode.LOG_SERVICE_DB_COLUMN_MISSING, missing.getErrorCode());
        // "p4" is missing although only "p5" carried the unknown column, which shows the whole
        // batch was rolled back.
        assertEquals(0, rows(databaseManager, "SELECT count(*) FROM log_parent WHERE id = 'p4'"));

        // Reading entries back is refused for a database-only instance, with
        // LOG_SERVICE_DB_NOT_SUPPORTED.
        LogServiceException notSupported = assertThrows(LogServiceException.class, () -> module.getLogData(instance, "p1"));
        assertEquals(CoreErrorCode.LOG_SERVICE_DB_NOT_SUPPORTED, notSupported.getErrorCode());

        // a delete fails as a whole too: the parent row stays when the children's table lacks their key column
        LogServiceModuleInstance wrongChildTable = instance("logs_db_wrong", new SimpleSettingImpl("rdms", Map.of("enabled", true,
                "rdmsDataSourceName", "logdb", "parent", Map.of("table", "log_parent"), "child", Map.of("table", "log_parent"))));
        assertThrows(LogServiceException.class, () -> module.deleteEntries(wrongChildTable, List.of("p1")));
        assertEquals(1, rows(databaseManager, "SELECT count(*) FROM log_parent WHERE id = 'p1'"));

        module.deleteChildEntries(instance, "p1", List.of("c1"));
        // Of the two children of "p1", only "c2" remains.
        assertEquals(1, rows(databaseManager, "SELECT count(*) FROM log_child WHERE parent_id = 'p1'"));
        module.deleteEntries(instance, List.of("p1", "p22"));
        // Only "p333" is left, along with its two children.
        assertEquals(1, rows(databaseManager, "SELECT count(*) FROM log_parent"));
        assertEquals(2, rows(databaseManager, "SELECT count(*) FROM log_child"));
        connections.deleteModuleInstance("logdb");
    }

    /**
     * Any failure gives -1 instead of an exception. An awaitTrue poll then simply keeps waiting,
     * and an assertion fails on the count.
     */
    private static long rows(DatabaseManager databaseManager, String countQuery) {
        try (Connection connection = databaseManager.getDataSource("logdb").getConnection();
             Statement statement = connection.createStatement(); ResultSet result = statement.executeQuery(countQuery)) {
            result.next();
            return result.getLong(1);
        } catch (Exception ex) {
            return -1;
        }
    }

    @Test
    void anInstanceWithOpenSearchLoggingGetsItsBackupJob() throws Exception {
        module().restartBackupJob(openSearchInstance());
        // Restarting the backup job schedules a job whose identifier names both the child index
        // and the parent index.
        assertTrue(BackendTestSupport.service(BackupManager.class).getIdentifiersOfScheduledBackupJobs()
                .contains("core:logservice:test-log-child:test-log-parent"));
    }
}
