/*
 * One event for many releases started together. It holds their list as passed in, not copied.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Release;

import java.util.List;

public class ReleaseBulkStartedEvent implements XLReleaseEvent {
    public final List<Release> releases;

    public ReleaseBulkStartedEvent(List<Release> releases) {
        this.releases = releases;
    }
}
