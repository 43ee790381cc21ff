package de.solnotor.bpc.api;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * An EventHandler that EventRegistration registers for one topic; it processes the events that
 * canProcessEvent accepts.
 */
public abstract class AbstractEventHandler implements EventHandler {

    protected boolean canProcessEvent(Event event) {
        return true;
    }

    protected abstract void processEvent(Event event);

    @Override
    public void handleEvent(Event event) {
        if (canProcessEvent(event)) {
            processEvent(event);
        }
    }
}
