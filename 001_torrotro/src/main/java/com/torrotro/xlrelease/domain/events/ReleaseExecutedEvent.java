/*
 * Unlike the events beside it, this implements XLReleaseOperation rather than XLReleaseEvent. It
 * keeps the release private and exposes it only through the release() accessor.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.events.XLReleaseOperation;

/**
 * A release that has finished running: completed or aborted. The release's lifecycle hands it on
 * as an operation of its Changes.
 */
public class ReleaseExecutedEvent implements XLReleaseOperation {
    private final Release release;

    public ReleaseExecutedEvent(Release release) {
        this.release = release;
    }

    public Release release() {
        return release;
    }
}
