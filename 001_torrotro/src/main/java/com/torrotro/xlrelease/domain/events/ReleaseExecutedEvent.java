package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Release;

/**
 * A release that has finished running: completed or aborted.
 */
public class ReleaseExecutedEvent implements XLReleaseEvent {
    private final Release release;

    public ReleaseExecutedEvent(Release release) {
        this.release = release;
    }

    public Release release() {
        return release;
    }
}
