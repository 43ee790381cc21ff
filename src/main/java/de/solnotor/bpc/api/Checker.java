/*
 * Runs a subclass's check on one named thread at a fixed delay, with the first run one interval
 * after start. The executor field records whether the checker is running. Because startChecker and
 * stopChecker are synchronized on it, a second start does nothing, and a stopped checker can be
 * started again with a new executor.
 */
package de.solnotor.bpc.api;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A check that runs in the background every interval until it is stopped.
 */
public abstract class Checker {

    private static final Logger LOG = Logger.getLogger(Checker.class.getName());

    private final String name;
    private final long intervalInSeconds;
    private ScheduledExecutorService executor;

    protected Checker(String name, long intervalInSeconds) {
        this.name = name;
        this.intervalInSeconds = intervalInSeconds;
    }

    protected abstract void check();

    public synchronized void startChecker() {
        if (executor == null) {
            executor = Executors.newSingleThreadScheduledExecutor(runnable -> new Thread(runnable, name));
            executor.scheduleWithFixedDelay(() -> {
                try {
                    check();
                } catch (RuntimeException ex) {
                    LOG.log(Level.SEVERE, name + " failed.", ex);
                }
            }, intervalInSeconds, intervalInSeconds, TimeUnit.SECONDS);
        }
    }

    public synchronized void stopChecker() {
        if (executor != null) {
            // shutdownNow also interrupts a check that is running at that moment.
            executor.shutdownNow();
            executor = null;
        }
    }

    public static void stop(Checker checker) {
        if (checker != null) {
            checker.stopChecker();
        }
    }
}
