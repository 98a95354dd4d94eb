/*
 * An event for a team added to a release. It carries the release and the new team as final fields.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Team;

public class TeamCreatedEvent implements XLReleaseEvent {
    public final Release release;
    public final Team team;

    public TeamCreatedEvent(Release release, Team team) {
        this.release = release;
        this.team = team;
    }
}
