package com.torrotro.xlrelease.domain.events;

/**
 * Marks what may be published on the server's event bus.
 */
public interface XLReleaseEvent {
}
