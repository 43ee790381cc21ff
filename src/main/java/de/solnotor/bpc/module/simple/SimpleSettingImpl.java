/*
 * Holds a setting's module id, instance id, name, value and custom fields as mutable fields that
 * Jackson can fill through the no-argument constructor and setters. The copy constructor and
 * copyOf duplicate a setting, with copyOf keeping the restricted subtype.
 */
package de.solnotor.bpc.module.simple;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingCustomFields;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A setting as plain data, as REST requests carry it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SimpleSettingImpl implements Setting {

    private String moduleId;
    private String instanceId;
    private String name;
    private Object value;
    /**
     * Starts empty and insertion-ordered, so a setting built without custom fields still yields an
     * empty map rather than null.
     */
    private Map<String, Object> customFields = new LinkedHashMap<>();

    public SimpleSettingImpl() {
    }

    public SimpleSettingImpl(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public SimpleSettingImpl(Setting setting) {
        this(setting.getName(), setting.getValue());
        this.moduleId = setting.getModuleId();
        this.instanceId = setting.getInstanceId();
        // The entries go into a new map, so adding or removing entries on the copy leaves the
        // source as it is.
        this.customFields = new LinkedHashMap<>(setting.getCustomFields().asMap());
    }

    @Override
    public SettingCustomFields getCustomFields() {
        // Each call builds a new SettingCustomFields over this setting's current map.
        return new SettingCustomFields(customFields);
    }

    public void setCustomFields(Map<String, Object> customFields) {
        // A null map becomes an empty one; any other map is kept as given, not copied.
        this.customFields = customFields == null ? new LinkedHashMap<>() : customFields;
    }

    /**
     * A copy of the same kind: a restricted setting stays restricted.
     */
    public static SimpleSettingImpl copyOf(Setting setting) {
        // The instanceof check also catches subclasses of the restricted type, which come back as
        // plain SimpleRestrictedSettingImpl.
        return setting instanceof SimpleRestrictedSettingImpl ? new SimpleRestrictedSettingImpl((SimpleRestrictedSettingImpl) setting) : new SimpleSettingImpl(setting);
    }

    @Override
    public String getModuleId() {
        return moduleId;
    }

    @Override
    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    @Override
    public String getInstanceId() {
        return instanceId;
    }

    @Override
    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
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
