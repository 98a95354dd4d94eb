/*
 * An event for an edited team. It carries the release and the team both before and after the
 * change, so listeners can compare them.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Team;

public class TeamUpdatedEvent implements XLReleaseEvent {
    public final Release release;
    public final Team original;
    public final Team updated;

    public TeamUpdatedEvent(Release release, Team original, Team updated) {
        this.release = release;
        this.original = original;
        this.updated = updated;
    }
}
