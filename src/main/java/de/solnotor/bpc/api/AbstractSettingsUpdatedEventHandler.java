package de.solnotor.bpc.api;

import org.osgi.service.event.Event;

import java.util.List;

/**
 * Handles events about changed settings of a module or module instance.
 */
public abstract class AbstractSettingsUpdatedEventHandler extends AbstractEventHandler {

    /**
     * True when the event carries any setting of these names.
     */
    protected boolean isModuleUpdatedEventOfSettings(Event event, List<String> settingNames) {
        Object settings = event.getProperty(EventRegistration.PROPERTY_SETTING);
        if (settings instanceof Iterable) {
            for (Object setting : (Iterable<?>) settings) {
                if (setting instanceof Setting && settingNames.contains(((Setting) setting).getName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
