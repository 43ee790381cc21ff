package de.solnotor.bpc.api;

import org.osgi.service.event.Event;

/**
 * Handles the update of one named setting of a module: the module-updated event carries the
 * changed settings, and processSetting gets the one of that name.
 */
public abstract class AbstractSettingUpdatedEventHandler extends AbstractEventHandler {

    private String settingName;

    void setSettingName(String settingName) {
        this.settingName = settingName;
    }

    public abstract void processSetting(Setting setting);

    @Override
    protected void processEvent(Event event) {
        Object settings = event.getProperty(EventRegistration.PROPERTY_SETTING);
        if (settings instanceof Iterable) {
            for (Object setting : (Iterable<?>) settings) {
                if (setting instanceof Setting && ((Setting) setting).getName().equals(settingName)) {
                    processSetting((Setting) setting);
                }
            }
        }
    }
}
