package de.solnotor.bpc.module.simple;

import de.solnotor.bpc.api.Setting;

/**
 * A setting as plain data, as REST requests carry it.
 */
public class SimpleSettingImpl implements Setting {

    private String name;
    private Object value;

    public SimpleSettingImpl() {
    }

    public SimpleSettingImpl(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public SimpleSettingImpl(Setting setting) {
        this(setting.getName(), setting.getValue());
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
