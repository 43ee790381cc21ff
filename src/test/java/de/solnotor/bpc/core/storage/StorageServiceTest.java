/*
 * Checks the storage service against a backend that is started once for the class and stopped
 * after it. Items go into the store "Reports" and are read back singly, and also as lists that are
 * sorted, filtered and paged. The lists are read in the name of two signed-in sessions, which get
 * different results. After deletion, a missing item and an unknown store each raise their own
 * exception.
 */
package de.solnotor.bpc.core.storage;

import de.solnotor.bpc.BackendTestSupport;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcDataFilter;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcDataSort;
import de.solnotor.bpc.api.storage.StoreItem;
import de.solnotor.bpc.api.storage.exception.StoreItemNotFoundException;
import de.solnotor.bpc.api.storage.exception.StoreNotFoundException;
import de.solnotor.bpc.core.CoreModule;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class StorageServiceTest {

    private static StorageService stores;
    private static UserSession admin;
    private static UserSession user;

    @BeforeAll
    static void start() throws Exception {
        BackendTestSupport.start();
        stores = BackendTestSupport.service(StorageService.class);
        // getModuleById gives the general module type, so the result is cast to reach the core
        // module's identity provider, which signs in both sessions.
        CoreModule core = (CoreModule) BackendTestSupport.service(ModuleManager.class).getModuleById(CoreModule.MODULE_ID);
        admin = core.getIdentityProvider().login("", "bpcadmin", "bpcadmin");
        user = core.getIdentityProvider().login("", "bpcuser", "bpcuser");
    }

    @AfterAll
    static void stop() throws Exception {
        BackendTestSupport.stop();
    }

    /**
     * A null readRestriction leaves the key out of the data entirely, rather than storing it with
     * a null value, as item "c" shows.
     */
    private static StoreItem item(String id, String name, int size, Map<String, Object> readRestriction) {
        return new StoreItem(id, readRestriction == null ? Map.of("name", name, "size", size) : Map.of("name", name, "size", size, "readRestriction", readRestriction));
    }

    private static List<String> ids(List<StoreItem> items) {
        return items.stream().map(StoreItem::getId).collect(Collectors.toList());
    }

    @Test
    void storeItemsAreSavedLoadedSearchedAndDeleted() throws Exception {
        stores.saveStoreItem("Reports", item("a", "alpha", 3, Map.of("user", "bpcuser")));
        stores.saveStoreItem("Reports", item("b", "beta", 1, Map.of("roles", List.of("bpcuser"))));
        stores.saveStoreItem("Reports", item("c", "gamma", 2, null));
        stores.saveStoreItem("Reports", item("d", "delta", 4, Map.of("user", "someone")));

        assertEquals("alpha", stores.loadStoreItem("Reports", "a").getData().get("name"));

        List<BpcDataSort> bySize = List.of(new BpcDataSort("size", "ASC"));
        // Sorted by size ascending, the plain user gets only "b" (size 1) and then "a" (size 3),
        // so "c" and "d" are not part of that user's results.
        assertEquals(List.of("b", "a"), ids(stores.loadStoreItems("Reports", 0, 10, null, null, bySize, null, user).getItems()));
        // The same query run as admin is expected to give "b" (size 1) and then "c" (size 2).
        assertEquals(List.of("b", "c"), ids(stores.loadStoreItems("Reports", 0, 10, null, null, bySize, null, admin).getItems()));
        assertEquals(List.of("a"), ids(stores.loadStoreItems("Reports", 0, 10, "name:alpha", null, bySize, null, user).getItems()));
        // Of the user's items, "a" has size 3 and "b" has size 1, so only "a" passes "size gt 2".
        assertEquals(List.of("a"), ids(stores.loadStoreItems("Reports", 0, 10, null, List.of(new BpcDataFilter("size", "gt", 2)), bySize, null, user).getItems()));
        // With a page size of 1, one item comes back, but getTotal still counts both of the user's
        // matches.
        assertEquals(2, stores.loadStoreItems("Reports", 0, 1, null, null, bySize, null, user).getTotal());

        stores.deleteStoreItem("Reports", "a");
        assertThrows(StoreItemNotFoundException.class, () -> stores.loadStoreItem("Reports", "a"));
        // Deleting an item that is already gone throws the same not-found exception as loading it.
        assertThrows(StoreItemNotFoundException.class, () -> stores.deleteStoreItem("Reports", "a"));
        assertThrows(StoreNotFoundException.class, () -> stores.loadStoreItems("nowhere", 0, 10, null, null, null, null, user));
    }
}
