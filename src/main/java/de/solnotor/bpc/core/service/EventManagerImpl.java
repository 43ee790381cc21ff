/*
 * Posts OSGi events through the EventAdmin service the tracker supplies and builds change
 * broadcasts on top of that. Each Broadcaster method wraps its arguments in a
 * BroadcastWebsocketMessage stamped with this server's UUID and the current time. It posts that
 * message under TOPIC_SEND_BROADCAST as the single property msg. The key/value fireEvent packs a
 * one-entry Hashtable and delegates to the dictionary form, which does the posting. close passes
 * this object to BpcServicesTracker.stopAll.
 */
package de.solnotor.bpc.core.service;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastWebsocketMessage;
import de.solnotor.bpc.util.MapUtil;

import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

import java.time.LocalDateTime;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;

/**
 * Posts events asynchronously through the OSGi EventAdmin.
 */
public class EventManagerImpl implements EventManager {

    /** The cluster plugin sends a message of this topic to all other servers. */
    public static final String TOPIC_SEND_BROADCAST = "de/solnotor/os-bpc-plugin-send-broadcast-message-to-all";

    private final CoreBundleConfiguration coreBundleConfiguration;
    /**
     * The service is fetched from the tracker on every post rather than held.
     */
    private final BpcServicesTracker<EventAdmin> eventAdminTracker;

    public EventManagerImpl(BundleContext bundleContext, CoreBundleConfiguration coreBundleConfiguration) {
        this.coreBundleConfiguration = coreBundleConfiguration;
        this.eventAdminTracker = new BpcServicesTracker<>(bundleContext, EventAdmin.class);
    }

    public void close() {
        BpcServicesTracker.stopAll(this);
    }

    /**
     * Identifies this server as the sender in every broadcast message.
     */
    public String getServerUUID() {
        return coreBundleConfiguration.getServerUUID();
    }

    /**
     * Each change goes to the other servers as a BroadcastWebsocketMessage of its type, with the
     * module id and what else names the change as payload; they load that module again.
     */
    @Override
    public Broadcaster broadcast() {
        // A new stateless Broadcaster is returned on each call; it holds nothing but a link to
        // this manager.
        return new Broadcaster() {
            @Override
            public void moduleUpdated(String moduleId) {
                send("ModuleUpdated", MapUtil.mapOf("moduleId", moduleId));
            }

            @Override
            public void moduleInstanceCreated(String moduleId, String moduleInstanceId, String instanceType) {
                send("ModuleInstanceCreated", MapUtil.mapOf("moduleId", moduleId, "moduleInstanceId", moduleInstanceId, "instanceType", instanceType));
            }

            @Override
            public void moduleInstanceUpdated(String moduleId, String moduleInstanceId, String instanceType) {
                send("ModuleInstanceUpdated", MapUtil.mapOf("moduleId", moduleId, "moduleInstanceId", moduleInstanceId, "instanceType", instanceType));
            }

            @Override
            public void moduleInstanceDeleted(String moduleId, String moduleInstanceId) {
                send("ModuleInstanceDeleted", MapUtil.mapOf("moduleId", moduleId, "moduleInstanceId", moduleInstanceId));
            }

            @Override
            public void moduleSettingDeleted(String moduleId, String settingName) {
                send("ModuleSettingDeleted", MapUtil.mapOf("moduleId", moduleId, "settingName", settingName));
            }

            @Override
            public void moduleInstanceSettingDeleted(String parentModuleId, String moduleInstanceId, String instanceType, String settingName) {
                // The parent module id goes under the key moduleId, the same key the other message
                // types use.
                send("ModuleInstanceSettingDeleted", MapUtil.mapOf("moduleId", parentModuleId, "moduleInstanceId", moduleInstanceId,
                        "instanceType", instanceType, "settingName", settingName));
            }

            private void send(String type, Map<String, Object> payload) {
                // The message time is the server's local date-time, without a zone.
                fireEvent(TOPIC_SEND_BROADCAST, "msg", new BroadcastWebsocketMessage(getServerUUID(), LocalDateTime.now(), type, payload));
            }
        };
    }

    @Override
    public void fireEvent(String topic, Dictionary<String, ?> properties) {
        try {
            // postEvent delivers asynchronously, so this returns before any handler has run.
            eventAdminTracker.getService().postEvent(new Event(topic, properties));
        } catch (ServiceNotFoundException ex) {
            // A missing EventAdmin becomes an unchecked exception that names the topic, so callers
            // need not declare ServiceNotFoundException.
            throw new IllegalStateException("No EventAdmin to post the event '" + topic + "'", ex);
        }
    }

    @Override
    public void fireEvent(String topic, String key, Object value) {
        Hashtable<String, Object> properties = new Hashtable<>();
        // Hashtable rejects null keys and values, so a null key or value throws
        // NullPointerException here, before the EventAdmin is looked up.
        properties.put(key, value);
        fireEvent(topic, properties);
    }
}
