// Replacement for the platform's event bus holder (the platform library is not available): the one
// bus of the server, handed to the project as a bean; it dispatches through the t2bus replacement.
package com.torrotro.deployit.event;

import nl.javadude.t2bus.EventBus;
import nl.javadude.t2bus.event.strategy.ExceptionHandlerStrategy;

public class EventBusHolder {

    private final EventBus eventBus = new EventBus();

    public void register(Object listener) {
        eventBus.register(listener);
    }

    public void deregister(Object listener) {
        eventBus.deregister(listener);
    }

    public void publish(Object event) {
        eventBus.publish(event);
    }

    public void publish(Object event, ExceptionHandlerStrategy strategy) {
        eventBus.publish(event, strategy);
    }
}
