/*
 * An event that carries one created release trigger in a final field, set once.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.ReleaseTrigger;

public class TriggerCreatedEvent implements XLReleaseEvent {
    public final ReleaseTrigger trigger;

    public TriggerCreatedEvent(ReleaseTrigger trigger) {
        this.trigger = trigger;
    }
}
