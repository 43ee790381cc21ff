/*
 * Tests a job that copies rows of a PostgreSQL table into an OpenSearch index, reading the table
 * in day-range windows ordered by a last-update timestamp. The class setup starts the backend
 * once, registers the data source "repldb" and waits until it hands out connections. Each test
 * builds its own table, inserts rows at timestamps offset from NOW, and then drives the job in one
 * of two ways: by calling run() directly, or by handing it to the ReplicationManager schedule. The
 * tests cover windowed catch-up and the restart position, the tail sync for older changes and
 * deletions, a failed bulk that is read again, and a disabled job.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.BackendTestSupport;
import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.backendconnections.BackendConnectionsModule;
import de.solnotor.bpc.module.simple.SimpleModuleConfig;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.opensearch.action.get.GetRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHits;
import org.opensearch.search.builder.SearchSourceBuilder;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

class ReplicationJobTest {

    /**
     * One day in milliseconds. Every row timestamp below is NOW minus some multiple of this, so
     * expected values can be computed exactly.
     */
    private static final long DAY = 86_400_000L;
    /** Whole seconds, so the boundaries below are exact. */
    private static final long NOW = System.currentTimeMillis() / 1000 * 1000;

    @BeforeAll
    static void start() throws Exception {
        // Every helper below looks up services of the running backend, so this must come first.
        BackendTestSupport.start();
        // The backend connections module is cast because only an instantiable module can create
        // the data source instance used here.
        InstantiableModule connections = (InstantiableModule) BackendTestSupport.service(ModuleManager.class).getModuleById(BackendConnectionsModule.MODULE_ID);
        // The instance id "repldb" is the name that connection() asks the DatabaseManager for and
        // that the job's "dataSourceName" points at.
        connections.createModuleInstance("repldb", BackendConnectionsModule.INSTANCE_TYPE_DATA_SOURCE, new SimpleModuleConfig(List.of(
                new SimpleSettingImpl("url", "jdbc:postgresql://127.0.0.1:5432/bpc"),
                new SimpleSettingImpl("user", "bpc"), new SimpleSettingImpl("password", "bpc"))));
        // The new data source may not be usable at once. Opening and closing a connection is
        // retried until it succeeds, so no test starts against a source that is not ready yet.
        BackendTestSupport.awaitTrue(() -> {
            try (Connection connection = connection()) {
                return true;
            } catch (Exception notYet) {
                return false;
            }
        });
    }

    @AfterAll
    static void stop() throws Exception {
        BackendTestSupport.stop();
    }

    /**
     * Each call opens a new connection from the "repldb" data source, and the caller must close
     * it.
     */
    private static Connection connection() throws Exception {
        return BackendTestSupport.service(DatabaseManager.class).getDataSource("repldb").getConnection();
    }

    /**
     * Values are bound in order to placeholders 1 to n with setObject, so Timestamp and BigDecimal
     * arguments reach the driver with their SQL types. The connection and statement are closed
     * after the single execute.
     */
    private static void sql(String statement, Object... values) throws Exception {
        try (Connection connection = connection(); PreparedStatement prepared = connection.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) {
                prepared.setObject(i + 1, values[i]);
            }
            prepared.execute();
        }
    }

    /**
     * The table is dropped first so that each test starts empty even if an earlier run left rows
     * behind. The columns "id" and "last_update" are the ones the job configuration names as its
     * key and timestamp columns.
     */
    private static void createTable(String table) throws Exception {
        try (Connection connection = connection(); Statement statement = connection.createStatement()) {
            statement.execute("DROP TABLE IF EXISTS " + table);
            statement.execute("CREATE TABLE " + table + " (id integer PRIMARY KEY, name varchar(50), amount numeric(10,2), last_update timestamp)");
        }
    }

    /**
     * Only id, name and last_update vary between rows; every row gets the amount 12.50. The table
     * name is pasted into the SQL text rather than bound.
     */
    private static void insert(String table, int id, String name, long lastUpdate) throws Exception {
        sql("INSERT INTO " + table + " VALUES (?, ?, ?, ?)", id, name, new BigDecimal("12.50"), new Timestamp(lastUpdate));
    }

    /** A job built from its configuration, as the manager builds one per replication instance. */
    private static ReplicationJob job(String id, String table, boolean enabled, Map<String, Object> tailSync) {
        // The index name comes from the table name with underscores turned into hyphens. For
        // example, "repl_orders" gives "test-repl-orders".
        return job(id, table, enabled, tailSync, Map.of("index", "test-" + table.replace('_', '-')));
    }

    /**
     * The job reads 10-day windows starting from 2020-01-01, sends blocks of 2 rows and logs each
     * run. The tailSync map is passed through unchanged, and an empty map means no tail sync.
     */
    private static ReplicationJob job(String id, String table, boolean enabled, Map<String, Object> tailSync, Map<String, Object> target) {
        return new ReplicationJob(BackendTestSupport.framework().getBundleContext(), id, new SimpleModuleConfig(List.of(
                new SimpleSettingImpl("module_name", id),
                new SimpleSettingImpl("replicationEnabled", enabled),
                new SimpleSettingImpl("settings", Map.of("replicationStartDate", "2020-01-01", "blockDayRange", 10, "blockSize", 2, "intervalInSeconds", 3600, "loggingEnabled", true)),
                new SimpleSettingImpl("source", Map.of("dataSourceName", "repldb", "table", table, "idColumns", "id", "lastUpdateTimestampColumn", "last_update")),
                new SimpleSettingImpl("target", target),
                new SimpleSettingImpl("tailSync", tailSync))));
    }

    /**
     * Reads the stored source of one document by id. The tail-sync test treats a null result as a
     * document that is not in the index.
     */
    private static Map<String, Object> document(String index, String id) throws Exception {
        return BackendTestSupport.service(OpenSearchService.class).getClient().get(new GetRequest(index, id), RequestOptions.DEFAULT).getSourceAsMap();
    }

    @Test
    void rowsArriveWindowByWindowAndTheRestartTimestampIsKept() throws Exception {
        createTable("repl_orders");
        // The oldest row, 35 days before NOW, is where windowed reading has to begin.
        long first = NOW - 35 * DAY;
        insert("repl_orders", 1, "first", first);
        // the second window is empty, so the third starts at first + 10 days and ends exactly on this row
        insert("repl_orders", 2, "on the boundary", first + 20 * DAY);
        // The newest row is one hour old, so catching up must cross all 35 days.
        insert("repl_orders", 3, "latest", NOW - 3_600_000L);
        ReplicationJob job = job("orders", "repl_orders", true, Map.of());
        // The rows span 35 days while one window covers 10, so several runs are needed; five runs
        // reach the newest row.
        for (int run = 0; run < 5; run++) {
            job.run();
        }
        // Checks that none of the five runs recorded an exception.
        assertNull(job.getStats().getLastOccurredException());
        assertEquals("first", document("test-repl-orders", "1").get("name"));
        assertEquals("on the boundary", document("test-repl-orders", "2").get("name"));
        // The amount comes back as the string "12.50", so the two decimal places of the numeric
        // column survive into the index.
        assertEquals("12.50", document("test-repl-orders", "3").get("amount"));

        // The new timestamp, half an hour before NOW, is newer than anything replicated so far, so
        // a plain run picks the row up.
        sql("UPDATE repl_orders SET name = 'changed', last_update = ? WHERE id = 3", new Timestamp(NOW - 1_800_000L));
        job.run();
        assertEquals("changed", document("test-repl-orders", "3").get("name"));
        Timestamp leftOff = job.getLastUpdateTimestamp();
        // The job's timestamp is the newest last_update it replicated, which here is exactly the
        // updated row's value.
        assertEquals(NOW - 1_800_000L, leftOff.getTime());

        // a job built again, as after a restart, goes on where the last one left off
        ReplicationJob restarted = job("orders", "repl_orders", true, Map.of());
        restarted.run();
        // The new instance reports the old position after one run, so the position is kept outside
        // the job object and not rebuilt from scratch.
        assertEquals(leftOff, restarted.getLastUpdateTimestamp());

        // after the reset it starts over from the start date, fitted to the oldest row
        restarted.resetLastUpdateTimestampOnRestart();
        // After the reset, no stored restart position remains.
        assertNull(restarted.getLastUpdateTimestampOnRestart());
        restarted.run();
        // The first window after the reset starts at row 1. Row 2 lies 20 days later, outside the
        // 10-day range, so the timestamp stops at first.
        assertEquals(first, restarted.getLastUpdateTimestamp().getTime());
        // Both jobs built here are destroyed at the end of the test.
        job.destroy();
        restarted.destroy();
    }

    @Test
    void theTailSyncAddsUpdatesAndDeletes() throws Exception {
        createTable("repl_tail");
        insert("repl_tail", 1, "kept", NOW - 3 * DAY);
        insert("repl_tail", 2, "old name", NOW - 2 * DAY);
        insert("repl_tail", 3, "deleted", NOW - DAY);
        // The tail sync runs on a cron that fires every second and looks back one day per block.
        ReplicationJob job = job("tail", "repl_tail", true, Map.of("enabled", true, "cronExpression", "0/1 * * * * ?", "blockDayRange", 1));
        // This single plain run replicates all three rows and leaves the position at row 3, one
        // day before NOW.
        job.run();
        assertEquals("deleted", document("test-repl-tail", "3").get("name"));

        // changes older than where the replication stands: only the tail sync sees them
        insert("repl_tail", 4, "missing", NOW - 5 * DAY);
        // 36 hours ago is older than row 3's 24 hours, so this update lies behind the current
        // position, like the 5-day-old row 4 inserted above.
        sql("UPDATE repl_tail SET name = 'new name', last_update = ? WHERE id = 2", new Timestamp(NOW - 36 * 3_600_000L));
        sql("DELETE FROM repl_tail WHERE id = 3");
        ReplicationManager manager = BackendTestSupport.service(ReplicationManager.class);
        // Handing the job to the manager lets the cron-driven tail sync run; run() is not called
        // again.
        manager.startReplicationJob(job);
        try {
            // Polls until all three changes show: row 3 gone, row 4 present and row 2 renamed. A
            // failed lookup counts as not yet done.
            BackendTestSupport.awaitTrue(() -> {
                try {
                    return document("test-repl-tail", "3") == null && document("test-repl-tail", "4") != null
                            && "new name".equals(document("test-repl-tail", "2").get("name"));
                } catch (Exception notYet) {
                    return false;
                }
            });
            // The tail sync must leave the unchanged row 1 as it was.
            assertEquals("kept", document("test-repl-tail", "1").get("name"));
            // The manager hands back the same instance it was given.
            assertEquals(job, manager.getReplicationJobById("tail"));
        } finally {
            // Stopping in finally ends the one-second cron even when an assertion fails, so it
            // cannot keep writing while later tests run.
            manager.stopReplicationJob("tail");
        }
    }

    @Test
    void aFailedBulkIsReadAgainByTheNextRun() throws Exception {
        createTable("repl_failing");
        // the first block of two is sent; the failing row of the same timestamp is read again
        insert("repl_failing", 2, "2", NOW - DAY);
        insert("repl_failing", 3, "3", NOW - DAY);
        insert("repl_failing", 1, "not a number", NOW - DAY);
        // The mapping declares "name" as a long. "2" and "3" can be indexed, but "not a number" is
        // rejected.
        ReplicationJob job = job("failing", "repl_failing", true, Map.of(), Map.of("index", "test-repl-failing",
                "indexMappings", Map.of("properties", Map.of("name", Map.of("type", "long")))));
        job.run();
        // The rejected row makes this run record an exception.
        assertNotNull(job.getStats().getLastOccurredException());
        Timestamp lowerLimit = job.getLastUpdateTimestamp();
        // The stored limit is one millisecond before the shared timestamp, so the next run reads
        // every row of that timestamp again, the rejected one included.
        assertEquals(NOW - DAY - 1, lowerLimit.getTime());

        // The update leaves last_update alone. All names become "42", a valid long, and the rows
        // sit just above the stored limit.
        sql("UPDATE repl_failing SET name = '42'");
        job.run();
        assertNull(job.getStats().getLastOccurredException());
        // The document source keeps the string sent, "42", even though the field is mapped as a
        // long.
        assertEquals("42", document("test-repl-failing", "1").get("name"));

        // both runs are logged, the first with its error
        OpenSearchService oss = BackendTestSupport.service(OpenSearchService.class);
        // A refresh is needed so that the log entries of both runs are visible to the search
        // below.
        oss.refreshIndices("bpc-replication-log");
        // The term on "jobId.keyword" keeps only this job's entries. Sorting by runStartDate
        // ascending puts the failed run first.
        SearchHits logged = oss.getClient().search(new SearchRequest("bpc-replication-log").source(new SearchSourceBuilder()
                .query(QueryBuilders.termQuery("jobId.keyword", "failing")).sort("runStartDate")), RequestOptions.DEFAULT).getHits();
        assertEquals(2, logged.getHits().length);
        assertNotNull(logged.getAt(0).getSourceAsMap().get("error"));
        // The second run counts all three rows because it read the whole shared timestamp again.
        assertEquals(3, logged.getAt(1).getSourceAsMap().get("recordCount"));
        job.destroy();
    }

    @Test
    void aDisabledJobDoesNothing() throws Exception {
        createTable("repl_off");
        insert("repl_off", 1, "never", NOW - DAY);
        // The job is disabled through "replicationEnabled" while the tail sync is switched on, so
        // the job-level flag is what the test checks.
        ReplicationJob job = job("off", "repl_off", false, Map.of("enabled", true));
        job.run();
        // A job count of zero shows that run() did no work at all.
        assertEquals(0, job.getStats().getJobCount());
        // The target index is never created.
        assertFalse(BackendTestSupport.service(OpenSearchService.class).existsIndex("test-repl-off"));
    }
}
