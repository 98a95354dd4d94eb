/*
 * An event for changed permissions. It carries the teams list stored exactly as passed in, not
 * copied.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Team;

import java.util.List;

public class PermissionsUpdatedEvent implements XLReleaseEvent {
    public final List<Team> teams;

    public PermissionsUpdatedEvent(List<Team> teams) {
        this.teams = teams;
    }
}
