/*
 * An event that carries one overdue release in a final field, set once.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Release;

public class ReleaseOverdueEvent implements XLReleaseEvent {
    public final Release release;

    public ReleaseOverdueEvent(Release release) {
        this.release = release;
    }
}
