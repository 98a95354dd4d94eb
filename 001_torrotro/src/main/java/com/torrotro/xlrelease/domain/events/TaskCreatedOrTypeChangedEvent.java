package com.torrotro.xlrelease.domain.events;

/**
 * A task that came into being in its container: created, copied or given another type.
 */
public interface TaskCreatedOrTypeChangedEvent {
}
