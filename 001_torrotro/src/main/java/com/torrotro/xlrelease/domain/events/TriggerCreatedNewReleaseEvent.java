/*
 * An event for a trigger that made a release. It links the trigger, the template it used and the
 * resulting release, all as final fields set once.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.ReleaseTrigger;

public class TriggerCreatedNewReleaseEvent implements XLReleaseEvent {
    public final ReleaseTrigger trigger;
    public final Release template;
    public final Release release;

    public TriggerCreatedNewReleaseEvent(ReleaseTrigger trigger, Release template, Release release) {
        this.trigger = trigger;
        this.template = template;
        this.release = release;
    }
}
