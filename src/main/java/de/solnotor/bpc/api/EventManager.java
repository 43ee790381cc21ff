package de.solnotor.bpc.api;

import java.util.Dictionary;

/**
 * Posts the back end's events through the OSGi EventAdmin.
 */
public interface EventManager {

    void fireEvent(String topic, Dictionary<String, ?> properties);

    void fireEvent(String topic, String key, Object value);

    /**
     * Tells the other back end servers of the cluster about configuration changes.
     */
    Broadcaster broadcast();

    interface Broadcaster {

        void moduleUpdated(String moduleId);

        void moduleInstanceCreated(String moduleId, String moduleInstanceId, String instanceType);

        void moduleInstanceUpdated(String moduleId, String moduleInstanceId, String instanceType);

        void moduleInstanceDeleted(String moduleId, String moduleInstanceId);

        void moduleSettingDeleted(String moduleId, String settingName);

        void moduleInstanceSettingDeleted(String parentModuleId, String moduleInstanceId, String instanceType, String settingName);
    }
}
