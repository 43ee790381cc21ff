package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.ServiceNotFoundException;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

import java.lang.reflect.Field;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tracks the OSGi service registered under one type, opened on creation.
 */
public class BpcServicesTracker<T> implements AutoCloseable {

    private static final Logger LOG = Logger.getLogger(BpcServicesTracker.class.getName());
    private static final StackWalker STACK_WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private final Class<T> serviceType;
    private final ServiceTracker<T, T> tracker;

    public BpcServicesTracker(BundleContext bundleContext, Class<T> serviceType) {
        this.serviceType = serviceType;
        this.tracker = new ServiceTracker<>(bundleContext, serviceType, null);
        this.tracker.open();
    }

    public T getService() throws ServiceNotFoundException {
        T service = tracker.getService();
        if (service == null) {
            throw new ServiceNotFoundException(serviceType.getName());
        }
        return service;
    }

    @Override
    public void close() {
        tracker.close();
    }

    /**
     * Closes the trackers held in the fields that the calling class declares on the owner. Each
     * class of a hierarchy so stops its own trackers: a subclass that stops and reopens its
     * trackers leaves those of its superclass open.
     */
    public static void stopAll(Object owner) {
        Class<?> callerClass = STACK_WALKER.getCallerClass();
        if (!callerClass.isInstance(owner)) {
            callerClass = owner.getClass();
        }
        for (Field field : callerClass.getDeclaredFields()) {
            if (BpcServicesTracker.class.isAssignableFrom(field.getType())) {
                try {
                    field.setAccessible(true);
                    Object tracker = field.get(owner);
                    if (tracker != null) {
                        ((BpcServicesTracker<?>) tracker).close();
                    }
                } catch (IllegalAccessException | RuntimeException ex) {
                    LOG.log(Level.WARNING, "Failed to stop the tracker " + field.getName() + " of " + callerClass.getName(), ex);
                }
            }
        }
    }
}
