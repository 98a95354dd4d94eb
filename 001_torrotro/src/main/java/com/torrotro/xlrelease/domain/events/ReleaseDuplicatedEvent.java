/*
 * An event that carries one duplicated release in a final field, set once.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Release;

public class ReleaseDuplicatedEvent implements XLReleaseEvent {
    public final Release release;

    public ReleaseDuplicatedEvent(Release release) {
        this.release = release;
    }
}
