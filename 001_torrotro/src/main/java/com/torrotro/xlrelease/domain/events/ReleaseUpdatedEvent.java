/*
 * An event that holds a release before and after an update, so listeners can compare the two
 * states.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Release;

public class ReleaseUpdatedEvent implements XLReleaseEvent {
    public final Release original;
    public final Release updated;

    public ReleaseUpdatedEvent(Release original, Release updated) {
        this.original = original;
        this.updated = updated;
    }
}
