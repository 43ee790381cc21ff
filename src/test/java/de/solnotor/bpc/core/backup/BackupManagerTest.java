/*
 * Tests the backup manager against the running search backend. It covers configuration snapshots
 * left by a REST change; creating, listing, restoring, downloading, exporting and deleting
 * snapshots; activating a backup over a live index; and scheduled backup jobs. Indices are created
 * behind aliases through the search service, so backups hold the generated index names while tests
 * address the aliases. Documents are written with immediate refresh and counted after an explicit
 * refresh, so counts hold right after writes.
 */
package de.solnotor.bpc.core.backup;

import de.solnotor.bpc.BackendTestSupport;
import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.BackupSettingFactory;
import de.solnotor.bpc.api.backup.BackupSnapshotInfo;
import de.solnotor.bpc.api.backup.exception.BackupConflictException;
import de.solnotor.bpc.api.backup.exception.BackupJobNotFoundException;
import de.solnotor.bpc.api.backup.exception.BackupNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.resource.response.SettingsBasedConfigImpl;
import de.solnotor.bpc.util.JsonUtil;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.core.CountRequest;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BackupManagerTest {

    /**
     * Both are looked up once before all tests and used for the whole run.
     */
    private static BackupManager backups;
    private static OpenSearchService oss;

    @BeforeAll
    static void start() throws Exception {
        BackendTestSupport.start();
        backups = BackendTestSupport.service(BackupManager.class);
        oss = BackendTestSupport.service(OpenSearchService.class);
    }

    @AfterAll
    static void stop() throws Exception {
        BackendTestSupport.stop();
    }

    /** A BPC-named index behind the alias with documents of these ids. */
    private static String indexWith(String alias, String... ids) throws Exception {
        // The service returns the generated index name behind the alias. Zero replicas means no
        // replica copies are needed.
        String index = oss.createIndex(alias, Map.of("number_of_replicas", 0), null);
        for (String id : ids) {
            add(alias, id);
        }
        return index;
    }

    private static void add(String index, String id) throws Exception {
        // Immediate refresh makes the document visible to searches and counts as soon as the call
        // returns.
        oss.getClient().index(new IndexRequest(index).id(id).source(Map.of("id", id)).setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE), RequestOptions.DEFAULT);
    }

    private static long count(String index) throws Exception {
        // Refreshing first makes documents that were restored or written just before this call
        // count.
        oss.refreshIndices(index);
        return oss.getClient().count(new CountRequest(index), RequestOptions.DEFAULT).getCount();
    }

    @Test
    void aConfigurationChangeThroughRestLeavesASnapshotOfTheConfiguration() throws Exception {
        BackendTestSupport.RestClient admin = BackendTestSupport.signIn("bpcadmin");
        // Backups on change are switched on, one change is made, and then they are switched off
        // again, so later changes leave no snapshots.
        admin.send("POST", "/configuration/_core", List.of(Map.of("name", "bpcConfigurationBackup_onChanges", "value", true)));
        assertEquals(200, admin.send("POST", "/configuration/_core", List.of(Map.of("name", "theme_name", "value", "blue"))).statusCode());
        admin.send("POST", "/configuration/_core", List.of(Map.of("name", "bpcConfigurationBackup_onChanges", "value", false)));

        // Snapshots of the configuration start with this prefix, and the one found must hold only
        // the configuration index.
        BackupSnapshotInfo snapshot = backups.getAllBackups().stream().filter(info -> info.getName().startsWith("core-bpc-configuration-")).findFirst().orElseThrow();
        assertEquals(List.of(oss.getBpcIndexNameForAlias("bpc-configuration")), snapshot.getIndices());

        // its export holds the configuration as it was then
        SettingsBasedConfigImpl exported = (SettingsBasedConfigImpl) backups.exportBpcConfiguration(snapshot.getName());
        Map<String, Object> core = exported.getModules().stream().filter(module -> "_core".equals(module.get("moduleId"))).findFirst().orElseThrow();
        // The export shows the switch as true, as it was when the snapshot was taken; it was
        // switched off only afterwards.
        assertTrue(((List<?>) core.get("settings")).contains(Map.of("name", "bpcConfigurationBackup_onChanges", "value", true)));
    }

    @Test
    void backupsAreCreatedListedReadAndDeleted() throws Exception {
        String orders = indexWith("orders", "o1", "o2");
        String customers = indexWith("customers", "c1");
        backups.createBackup("two-indices", Set.of(orders, customers));
        assertTrue(backups.getAllBackups().stream().anyMatch(info -> info.getName().equals("two-indices")));
        assertEquals(Set.of(orders, customers), Set.copyOf(backups.getBackupInfo("two-indices").getIndices()));

        // side by side: all indices under their own names, so only when none of them exists
        assertThrows(BackupConflictException.class, () -> backups.restoreBackup("two-indices", null));
        oss.deleteIndex(orders);
        oss.deleteIndex(customers);
        backups.restoreBackup("two-indices", null);
        // After both indices are deleted, the restore brings back orders under its own name with
        // its two documents.
        assertEquals(2, count(orders));

        // The download is a JSON list with one entry per index, giving its name, total count and
        // documents.
        String content = download("two-indices");
        List<?> indices = JsonUtil.getInstance().convertJsonStringToPojo(content, List.class);
        Map<?, ?> ordersContent = (Map<?, ?>) indices.stream().filter(entry -> orders.equals(((Map<?, ?>) entry).get("index"))).findFirst().orElseThrow();
        assertEquals(2, ordersContent.get("totalCount"));
        assertEquals(2, ((List<?>) ordersContent.get("data")).size());

        // a download that can't be written to its client fails instead of ending early as if complete
        String big = indexWith("big");
        // One large document gives the download content to write. The stream below throws on its
        // first byte.
        oss.getClient().index(new IndexRequest(big).id("b1").source(Map.of("text", "x".repeat(20_000))).setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE), RequestOptions.DEFAULT);
        backups.createBackup("big-backup", Set.of(big));
        OutputStream gone = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("client gone");
            }
        };
        // The write must pass the IOException on instead of returning normally.
        assertThrows(IOException.class, () -> backups.downloadSnapshotContent("big-backup").write(gone));

        // only a snapshot of the configuration alone is exported
        assertThrows(BackupConflictException.class, () -> backups.exportBpcConfiguration("two-indices"));

        // Deleting returns the info of the removed backup, and looking it up afterwards throws
        // BackupNotFoundException.
        assertEquals("two-indices", backups.deleteBackup("two-indices").getName());
        assertThrows(BackupNotFoundException.class, () -> backups.getBackupInfo("two-indices"));
    }

    private static String download(String snapshot) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        backups.downloadSnapshotContent(snapshot).write(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void anActivatedBackupReplacesTheLiveIndexAndOneIndexIsRestoredUnderANewName() throws Exception {
        String stock = indexWith("stock", "s1");
        backups.createBackup("stock-backup", Set.of(stock));
        // s2 is added after the backup, so the live alias has two documents and the backup has
        // one.
        add("stock", "s2");

        List<Event> restoreEvents = new CopyOnWriteArrayList<>();
        // The wildcard topic catches every restore event, and an activation sends two of them.
        BackendTestSupport.framework().getBundleContext().registerService(EventHandler.class, restoreEvents::add,
                new Hashtable<>(Map.of(EventConstants.EVENT_TOPIC, "de/solnotor/bpc/core/backup/restore/*")));
        // Activation puts the backup's content into a new index behind the alias and closes the
        // old one. A count of 1 shows the live data is the backup without s2.
        assertEquals(Boolean.FALSE, backups.activateBackup("stock-backup").isBpcConfigurationIndex());
        String live = oss.getBpcIndexNameForAlias("stock");
        assertFalse(live.equals(stock));
        assertEquals(1, count("stock"));
        assertTrue(oss.isClosed(stock));
        BackendTestSupport.awaitTrue(() -> restoreEvents.size() == 2);
        // The first event names the aliases that were moved.
        assertEquals(List.of("stock"), restoreEvents.get(0).getProperty("aliases"));

        // With a target name, the index is restored there, with no aliases, beside the live one.
        // Restoring again to that name conflicts.
        assertEquals("stock_copy", backups.restoreBackup("stock-backup", "stock_copy").getRestoredToIndex());
        assertEquals(1, count("stock_copy"));
        assertTrue(oss.getAliasesForIndexName("stock_copy").isEmpty());
        assertThrows(BackupConflictException.class, () -> backups.restoreBackup("stock-backup", "stock_copy"));
    }

    @Test
    void backupJobsAreScheduledListedAndStopped() throws Exception {
        indexWith("ticks", "t1");
        // The cron expression fires every second, so a snapshot appears within the polling time.
        // The colon in the job id turns into a hyphen in snapshot names: test:ticks gives
        // test-ticks-....
        backups.scheduleBackupJobWithSettings("test:ticks", BackupSettingFactory.createFrom(Map.of("indicesToBackup", List.of("ticks"), "cronExpression", "0/1 * * * * ?")));
        assertTrue(backups.getIdentifiersOfScheduledBackupJobs().contains("test:ticks"));
        // The configuration job core:bpc-configuration shows up in the list of all jobs, not just
        // the scheduled ones.
        assertTrue(backups.getIdentifiersOfBackupJobs().contains("core:bpc-configuration"));
        BackendTestSupport.awaitTrue(() -> {
            try {
                return backups.getAllBackups().stream().anyMatch(info -> info.getName().startsWith("test-ticks-"));
            } catch (Exception ex) {
                return false;
            }
        });
        // Stopping by prefix unschedules the job but keeps it until it is deleted. After deletion,
        // running it by id throws BackupJobNotFoundException.
        backups.stopBackupJobsWithPrefix("test:");
        assertFalse(backups.getIdentifiersOfScheduledBackupJobs().contains("test:ticks"));
        backups.deleteBackupJob("test:ticks");
        assertFalse(backups.getIdentifiersOfBackupJobs().contains("test:ticks"));
        assertThrows(BackupJobNotFoundException.class, () -> backups.createBackupUsingBackupJob("test:ticks"));
    }
}
