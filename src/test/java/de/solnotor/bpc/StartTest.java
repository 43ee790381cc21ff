/*
 * Starts the backend through the shared test support, finds the core bundle by its symbolic name
 * and checks that it is active, with its five services registered and its three checker threads
 * running. Stopping only that bundle must then leave it resolved, withdraw its services and end
 * those threads. The framework itself is shut down once, after all tests.
 */
package de.solnotor.bpc;

import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.datalock.DataLockService;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

class StartTest {

    @AfterAll
    static void stop() throws Exception {
        BackendTestSupport.stop();
    }

    @Test
    void launcherStartsTheCoreBundleWhichRegistersItsServicesUntilItStops() throws Exception {
        BackendTestSupport.start();
        BundleContext context = BackendTestSupport.framework().getBundleContext();
        Bundle core = Arrays.stream(context.getBundles())
                .filter(bundle -> Launcher.CORE_BUNDLE.equals(bundle.getSymbolicName()))
                .findFirst().orElseThrow();
        assertEquals(Bundle.ACTIVE, core.getState());
        // Each assertion carries the class name as its message, so a failure names the service
        // that is missing.
        for (Class<?> service : new Class<?>[]{CoreBundleConfiguration.class, EventManager.class, OpenSearchService.class, DataLockService.class, ModuleManager.class}) {
            assertNotNull(context.getServiceReference(service), service.getName());
        }
        // The checker threads start asynchronously, so their count is polled instead of read once;
        // 3 is the number of names counted below.
        BackendTestSupport.awaitTrue(() -> checkerThreads() == 3);

        core.stop();
        // A stopped bundle falls back to RESOLVED, not INSTALLED, because it stays resolved in the
        // framework.
        assertEquals(Bundle.RESOLVED, core.getState());
        assertNull(context.getServiceReference(OpenSearchService.class));
        BackendTestSupport.awaitTrue(() -> checkerThreads() == 0);
    }

    /** The threads of the checkers CoreModule starts once it is loaded. */
    private static long checkerThreads() {
        // Counts only live threads whose name is one of the three checker names. A count between 0
        // and 3 therefore means a checker is missing or still lingering.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.isAlive() && List.of(
                "bpc-identity-provider-checker", "bpc-api-keys-checker", "bpc-system-checker").contains(thread.getName())).count();
    }
}
