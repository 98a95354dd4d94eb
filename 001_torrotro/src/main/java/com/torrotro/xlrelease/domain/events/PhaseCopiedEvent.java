/*
 * An event that carries one copied phase in a final field, set once.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Phase;

public class PhaseCopiedEvent implements XLReleaseEvent {
    public final Phase phase;

    public PhaseCopiedEvent(Phase phase) {
        this.phase = phase;
    }
}
