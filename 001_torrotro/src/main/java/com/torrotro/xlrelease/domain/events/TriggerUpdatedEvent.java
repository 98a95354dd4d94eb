/*
 * An event that holds a release trigger before and after an update, so listeners can compare the
 * two.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.ReleaseTrigger;

public class TriggerUpdatedEvent implements XLReleaseEvent {
    public final ReleaseTrigger original;
    public final ReleaseTrigger updated;

    public TriggerUpdatedEvent(ReleaseTrigger original, ReleaseTrigger updated) {
        this.original = original;
        this.updated = updated;
    }
}
