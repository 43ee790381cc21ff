package de.solnotor.bpc.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Hands out ObjectMappers, each to one user at a time, and takes them back for reuse.
 */
public final class ObjectMapperPool {

    private static final ObjectMapperPool INSTANCE = new ObjectMapperPool();

    private final Queue<ObjectMapper> idle = new ConcurrentLinkedQueue<>();

    private ObjectMapperPool() {
    }

    public static ObjectMapperPool getInstance() {
        return INSTANCE;
    }

    public ObjectMapper take() {
        ObjectMapper mapper = idle.poll();
        return mapper == null ? createCustomizedObjectMapper() : mapper;
    }

    public void restore(ObjectMapper mapper) {
        idle.offer(mapper);
    }

    /** A new mapper of its own, for a caller that configures it. */
    public static ObjectMapper createCustomizedObjectMapper() {
        return new ObjectMapper();
    }
}
