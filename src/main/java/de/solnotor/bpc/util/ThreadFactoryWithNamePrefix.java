/*
 * Each factory counts on its own, so two factories with one prefix give duplicate names.
 */
package de.solnotor.bpc.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates threads named by a prefix and a running number.
 */
public class ThreadFactoryWithNamePrefix implements ThreadFactory {

    private final String prefix;
    private final AtomicInteger number = new AtomicInteger();

    public ThreadFactoryWithNamePrefix(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // The atomic increment gives concurrent calls distinct numbers, starting at 1: prefix
        // worker yields worker-1, worker-2.
        return new Thread(runnable, prefix + "-" + number.incrementAndGet());
    }
}
