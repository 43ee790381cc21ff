/*
 * Tests the data lock service on a backend started once for the class: items are stored under
 * caller-chosen ids with JSON bodies, then read, updated, paged and deleted. Failures are checked
 * through the error code a SystemException carries. The second test removes the index behind the
 * bpc-datalock alias and rebuilds it afterwards.
 */
package de.solnotor.bpc.core.datalock;

import de.solnotor.bpc.BackendTestSupport;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.exception.CoreErrorCode;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.opensearch.search.SearchHit;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class DataLockServiceTest {

    private static DataLockService dataLocks;

    @BeforeAll
    static void start() throws Exception {
        BackendTestSupport.start();
        dataLocks = BackendTestSupport.service(DataLockService.class);
    }

    @AfterAll
    static void stop() throws Exception {
        BackendTestSupport.stop();
    }

    /**
     * Passes only if a SystemException is thrown and its error code equals the expected one.
     */
    private static void assertFailsWith(CoreErrorCode code, Executable call) {
        assertEquals(code, assertThrows(SystemException.class, call).getErrorCode());
    }

    @Test
    void itemsAreCreatedReadUpdatedListedAndDeleted() throws Exception {
        dataLocks.createItem("order-1", "{\"user\":\"anna\"}");
        dataLocks.createItem("order-2", "{\"user\":\"ben\"}");
        dataLocks.createItem("order-3", "{\"user\":\"cleo\"}");
        assertEquals("anna", dataLocks.getItem("order-1").getSourceAsMap().get("user"));

        dataLocks.updateItem("order-1", "{\"user\":\"dora\"}");
        assertEquals("dora", dataLocks.getItem("order-1").getSourceAsMap().get("user"));

        SearchHit[] all = dataLocks.getAllItems(0, 10).getHits().getHits();
        assertEquals(Set.of("order-1", "order-2", "order-3"), Arrays.stream(all).map(SearchHit::getId).collect(Collectors.toSet()));
        // Starting at 1 with size 5 over three items leaves 2 hits, so the first argument is a
        // start offset; as a page number it would give none.
        assertEquals(2, dataLocks.getAllItems(1, 5).getHits().getHits().length);

        dataLocks.deleteItem("order-2");
        assertFailsWith(CoreErrorCode.DATA_LOCK_ITEM_NOT_FOUND, () -> dataLocks.getItem("order-2"));
        // Deleting an id that is already gone fails with the same not-found code.
        assertFailsWith(CoreErrorCode.DATA_LOCK_ITEM_NOT_FOUND, () -> dataLocks.deleteItem("order-2"));
    }

    @Test
    void aMissingIndexIsReportedAsSuch() throws Exception {
        OpenSearchService oss = BackendTestSupport.service(OpenSearchService.class);
        dataLocks.createItem("kept", "{}");
        // The alias is resolved first, so the real index is dropped and the item created above
        // goes with it.
        oss.deleteIndex(oss.getBpcIndexNameForAlias("bpc-datalock"));
        try {
            assertFailsWith(CoreErrorCode.DATA_LOCK_INDEX_NOT_FOUND, () -> dataLocks.getItem("kept"));
            assertFailsWith(CoreErrorCode.DATA_LOCK_INDEX_NOT_FOUND, () -> dataLocks.getAllItems(0, 10));
            assertFailsWith(CoreErrorCode.DATA_LOCK_INDEX_NOT_FOUND, () -> dataLocks.deleteItem("kept"));
        } finally {
            // Recreated in finally so the alias has an index again even when an assertion fails.
            oss.getManagedIndicesHandler().createManagedIndex("bpc-datalock");
        }
    }
}
