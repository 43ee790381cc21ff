/*
 * Pairs an exception with the time the wrapper was created, for display; the class is not itself a
 * Throwable.
 */
package de.solnotor.bpc.core.exception;

import java.util.Date;

/**
 * An exception with the time it occurred.
 */
public class TimestampedException {

    /**
     * The time is set when the wrapper is built. toString prints this time in Date's default form,
     * followed by the exception.
     */
    private final Date timestamp = new Date();
    private final Exception exception;

    public TimestampedException(Exception exception) {
        this.exception = exception;
    }

    @Override
    public String toString() {
        return timestamp + ": " + exception;
    }
}
