/*
 * An event that carries one duplicated phase in a final field, set once.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Phase;

public class PhaseDuplicatedEvent implements XLReleaseEvent {
    public final Phase phase;

    public PhaseDuplicatedEvent(Phase phase) {
        this.phase = phase;
    }
}
