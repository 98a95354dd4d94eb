/*
 * An event that holds a phase before and after an update, so listeners can see what changed.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Phase;

public class PhaseUpdatedEvent implements XLReleaseEvent {
    public final Phase original;
    public final Phase updated;

    public PhaseUpdatedEvent(Phase original, Phase updated) {
        this.original = original;
        this.updated = updated;
    }
}
