/*
 * An event for a moved phase. The origin and target indexes are boxed Integer fields, so the
 * constructor accepts null for either.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Phase;

public class PhaseMovedEvent implements XLReleaseEvent {
    public final Phase phase;
    public final Integer originIndex;
    public final Integer targetIndex;

    public PhaseMovedEvent(Phase phase, Integer originIndex, Integer targetIndex) {
        this.phase = phase;
        this.originIndex = originIndex;
        this.targetIndex = targetIndex;
    }
}
