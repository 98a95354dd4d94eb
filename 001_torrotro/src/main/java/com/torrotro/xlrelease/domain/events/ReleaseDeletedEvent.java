/*
 * An event that carries one deleted release in a final field, set once.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Release;

public class ReleaseDeletedEvent implements XLReleaseEvent {
    public final Release release;

    public ReleaseDeletedEvent(Release release) {
        this.release = release;
    }
}
