/*
 * Lets listeners, typed as plain Objects, register and deregister, and lets only XLReleaseEvent
 * instances be published.
 */
package com.torrotro.xlrelease.domain.events;

public interface EventBus {

    void register(Object listener);

    void deregister(Object listener);

    void publish(XLReleaseEvent event);
}
