/*
 * An event for a condition added to a gate task. It holds the gate and the new condition as final
 * fields set in the constructor.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.GateCondition;
import com.torrotro.xlrelease.domain.GateTask;

public class GateConditionCreatedEvent implements XLReleaseEvent {
    public final GateTask gate;
    public final GateCondition condition;

    public GateConditionCreatedEvent(GateTask gate, GateCondition condition) {
        this.gate = gate;
        this.condition = condition;
    }
}
