package de.solnotor.bpc.core.service;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

import java.util.Dictionary;
import java.util.Hashtable;

/**
 * Posts events asynchronously through the OSGi EventAdmin.
 */
public class EventManagerImpl implements EventManager {

    private final CoreBundleConfiguration coreBundleConfiguration;
    private final BpcServicesTracker<EventAdmin> eventAdminTracker;

    public EventManagerImpl(BundleContext bundleContext, CoreBundleConfiguration coreBundleConfiguration) {
        this.coreBundleConfiguration = coreBundleConfiguration;
        this.eventAdminTracker = new BpcServicesTracker<>(bundleContext, EventAdmin.class);
    }

    public void close() {
        BpcServicesTracker.stopAll(this);
    }

    public String getServerUUID() {
        return coreBundleConfiguration.getServerUUID();
    }

    @Override
    public void fireEvent(String topic, Dictionary<String, ?> properties) {
        try {
            eventAdminTracker.getService().postEvent(new Event(topic, properties));
        } catch (ServiceNotFoundException ex) {
            throw new IllegalStateException("No EventAdmin to post the event '" + topic + "'", ex);
        }
    }

    @Override
    public void fireEvent(String topic, String key, Object value) {
        Hashtable<String, Object> properties = new Hashtable<>();
        properties.put(key, value);
        fireEvent(topic, properties);
    }
}
