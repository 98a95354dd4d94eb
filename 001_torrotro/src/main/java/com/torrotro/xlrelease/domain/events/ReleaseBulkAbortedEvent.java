/*
 * One event for many releases aborted together. It holds their list as passed in, not copied.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Release;

import java.util.List;

public class ReleaseBulkAbortedEvent implements XLReleaseEvent {
    public final List<Release> releases;

    public ReleaseBulkAbortedEvent(List<Release> releases) {
        this.releases = releases;
    }
}
