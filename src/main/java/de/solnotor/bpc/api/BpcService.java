package de.solnotor.bpc.api;

import org.osgi.framework.BundleContext;

/**
 * A service of the back end that the Activator registers and shuts down when the bundle stops.
 */
public interface BpcService {

    BundleContext getBundleContext();

    void shutdownService();
}
