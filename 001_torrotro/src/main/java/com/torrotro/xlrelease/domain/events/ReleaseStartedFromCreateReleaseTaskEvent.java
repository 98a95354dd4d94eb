/*
 * An event that pairs a create-release task with the release it started, so listeners can link the
 * new release back to its task.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.CreateReleaseTask;
import com.torrotro.xlrelease.domain.Release;

public class ReleaseStartedFromCreateReleaseTaskEvent implements XLReleaseEvent {
    public final CreateReleaseTask task;
    public final Release release;

    public ReleaseStartedFromCreateReleaseTaskEvent(CreateReleaseTask task, Release release) {
        this.task = task;
        this.release = release;
    }
}
