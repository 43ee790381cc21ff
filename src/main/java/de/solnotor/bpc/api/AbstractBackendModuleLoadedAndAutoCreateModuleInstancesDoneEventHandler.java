package de.solnotor.bpc.api;

import org.osgi.service.event.Event;

/**
 * Handles a loaded module once it has created its missing internal instances.
 */
public abstract class AbstractBackendModuleLoadedAndAutoCreateModuleInstancesDoneEventHandler extends AbstractEventHandler {

    public abstract void processModule(Module module);

    @Override
    protected void processEvent(Event event) {
        processModule((Module) event.getProperty(EventRegistration.PROPERTY_MODULE));
    }
}
