package de.solnotor.bpc.api;

/**
 * One named setting of a module or module instance.
 */
public interface Setting {

    String getName();

    Object getValue();

    /** The module the setting belongs to. */
    String getModuleId();

    void setModuleId(String moduleId);

    /** The instance the setting belongs to; "noinstance" for a module's own settings. */
    String getInstanceId();

    void setInstanceId(String instanceId);

    SettingCustomFields getCustomFields();

    default SettingValue getSettingValue() {
        return new SettingValue(getValue());
    }
}
