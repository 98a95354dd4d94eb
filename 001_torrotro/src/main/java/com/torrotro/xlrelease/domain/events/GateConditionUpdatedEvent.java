/*
 * An event for an edited gate condition. It keeps the gate plus the condition before and after the
 * change, so listeners can compare the two.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.GateCondition;
import com.torrotro.xlrelease.domain.GateTask;

public class GateConditionUpdatedEvent implements XLReleaseEvent {
    public final GateTask gate;
    public final GateCondition original;
    public final GateCondition updated;

    public GateConditionUpdatedEvent(GateTask gate, GateCondition original, GateCondition updated) {
        this.gate = gate;
        this.original = original;
        this.updated = updated;
    }
}
