/*
 * An event for a condition removed from a gate task. It holds the gate and the removed condition
 * as final fields set in the constructor.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.GateCondition;
import com.torrotro.xlrelease.domain.GateTask;

public class GateConditionDeletedEvent implements XLReleaseEvent {
    public final GateTask gate;
    public final GateCondition condition;

    public GateConditionDeletedEvent(GateTask gate, GateCondition condition) {
        this.gate = gate;
        this.condition = condition;
    }
}
