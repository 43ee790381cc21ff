/*
 * Unpacks the Module from the module property of a backend-module-loaded event and hands it to the
 * subclass's processLoadedModule.
 */
package de.solnotor.bpc.api;

import org.osgi.service.event.Event;

/**
 * Handles the loading of a module.
 */
public abstract class AbstractBackendModuleLoadedEventHandler extends AbstractEventHandler {

    public abstract void processLoadedModule(Module module);

    @Override
    protected void processEvent(Event event) {
        processLoadedModule((Module) event.getProperty(EventRegistration.PROPERTY_MODULE));
    }
}
