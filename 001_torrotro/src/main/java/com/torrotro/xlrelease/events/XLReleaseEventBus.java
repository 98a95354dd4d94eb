/*
 * Spring component that exposes the EventBus interface by forwarding register, deregister and
 * publish to the injected EventBusHolder. An extra publish variant passes a
 * ThrowingRuntimeExceptionHandlerStrategy, where the plain publish call passes no strategy at all.
 */
package com.torrotro.xlrelease.events;

import com.torrotro.deployit.event.EventBusHolder;
import com.torrotro.xlrelease.domain.events.EventBus;
import com.torrotro.xlrelease.domain.events.XLReleaseEvent;

import nl.javadude.t2bus.event.strategy.ThrowingRuntimeExceptionHandlerStrategy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class XLReleaseEventBus implements EventBus {

    private EventBusHolder eventBusHolder;
    /**
     * One strategy instance is created for each bus and reused for every publishAndFailOnError
     * call.
     */
    private ThrowingRuntimeExceptionHandlerStrategy rethrowingHandler = new ThrowingRuntimeExceptionHandlerStrategy();

    @Autowired
    public XLReleaseEventBus(EventBusHolder eventBusHolder) {
        this.eventBusHolder = eventBusHolder;
    }

    @Override
    public void register(Object listener) {
        eventBusHolder.register(listener);
    }

    @Override
    public void deregister(Object listener) {
        eventBusHolder.deregister(listener);
    }

    @Override
    public void publish(XLReleaseEvent event) {
        eventBusHolder.publish(event);
    }

    public void publishAndFailOnError(XLReleaseEvent event) {
        eventBusHolder.publish(event, rethrowingHandler);
    }
}
