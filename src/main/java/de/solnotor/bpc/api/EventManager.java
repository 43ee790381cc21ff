package de.solnotor.bpc.api;

import java.util.Dictionary;

/**
 * Posts the back end's events through the OSGi EventAdmin.
 */
public interface EventManager {

    void fireEvent(String topic, Dictionary<String, ?> properties);

    void fireEvent(String topic, String key, Object value);
}
