/*
 * An event that carries one created phase in a final field, set once.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Phase;

public class PhaseCreatedEvent implements XLReleaseEvent {
    public final Phase phase;

    public PhaseCreatedEvent(Phase phase) {
        this.phase = phase;
    }
}
