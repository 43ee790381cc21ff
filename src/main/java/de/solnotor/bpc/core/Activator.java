package de.solnotor.bpc.core;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import java.util.logging.Logger;

/**
 * The start of the back end: the framework calls it when bundle bpc-be-core starts and stops.
 */
public class Activator implements BundleActivator {

    private static final Logger LOG = Logger.getLogger(Activator.class.getName());

    @Override
    public void start(BundleContext context) {
        LOG.info("Starting " + context.getBundle().getSymbolicName());
    }

    @Override
    public void stop(BundleContext context) {
        LOG.info("Stopping " + context.getBundle().getSymbolicName());
    }
}
