/*
 * An event that carries one deleted release trigger in a final field, set once.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.ReleaseTrigger;

public class TriggerDeletedEvent implements XLReleaseEvent {
    public final ReleaseTrigger trigger;

    public TriggerDeletedEvent(ReleaseTrigger trigger) {
        this.trigger = trigger;
    }
}
