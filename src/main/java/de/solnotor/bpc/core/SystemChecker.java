/*
 * Runs as a periodic Checker at the given interval. Each run reads the OpenSearch file system
 * statistics, and the check only ever switches maintenance mode on, never off.
 */
package de.solnotor.bpc.core;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.Checker;
import de.solnotor.bpc.api.service.OpenSearchService;

import org.osgi.framework.BundleContext;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Puts the back end into maintenance mode when an OpenSearch node has less free disk space than
 * the maintenance mode file system limit.
 */
public class SystemChecker extends Checker {

    private static final Logger LOG = Logger.getLogger(SystemChecker.class.getName());

    private final BundleContext bundleContext;
    private final CoreModule coreModule;

    public SystemChecker(BundleContext bundleContext, CoreModule coreModule, int intervalInSeconds) {
        super("bpc-system-checker", intervalInSeconds);
        this.bundleContext = bundleContext;
        this.coreModule = coreModule;
    }

    @Override
    protected void check() {
        // A tracker is opened for each run and closed by try-with-resources when the run ends.
        try (BpcServicesTracker<OpenSearchService> openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class)) {
            // For example, a limit of 1024 MB gives 1024 * 1024 * 1024 = 1,073,741,824 bytes.
            long limitInBytes = coreModule.getMaintenanceModeFileSystemLimitInMB() * 1024 * 1024;
            // The expected shape is nodes, then node id, then fs, then total, then
            // available_in_bytes; a missing key or a different shape throws and ends the run in
            // the catch below.
            Map<?, ?> nodes = (Map<?, ?>) openSearchServiceTracker.getService().getFilesystemStats().get("nodes");
            for (Object node : nodes.values()) {
                Map<?, ?> total = (Map<?, ?>) ((Map<?, ?>) ((Map<?, ?>) node).get("fs")).get("total");
                long available = ((Number) total.get("available_in_bytes")).longValue();
                // The second condition stops maintenance mode from being enabled again once one
                // node was low; for example, 500 MB free under a 1024 MB limit triggers it.
                if (available < limitInBytes && !coreModule.isMaintenanceModeEnabled()) {
                    LOG.warning("Only " + available + " bytes free on an OpenSearch node, entering maintenance mode.");
                    coreModule.enableMaintenanceMode(true);
                }
            }
        } catch (Exception ex) {
            // Every failure is logged here, so check() itself never throws.
            LOG.log(Level.WARNING, "The system check failed.", ex);
        }
    }
}
