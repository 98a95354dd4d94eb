/*
 * An event that carries one deleted phase in a final field, set once.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Phase;

public class PhaseDeletedEvent implements XLReleaseEvent {
    public final Phase phase;

    public PhaseDeletedEvent(Phase phase) {
        this.phase = phase;
    }
}
