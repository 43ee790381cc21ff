package de.solnotor.bpc.api;

/**
 * One named setting of a module or module instance.
 */
public interface Setting {

    String getName();

    Object getValue();

    default SettingValue getSettingValue() {
        return new SettingValue(getValue());
    }
}
