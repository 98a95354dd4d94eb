/*
 * Pairs a permission list given by the caller with the release's teams, each turned into a
 * TeamView when constructed.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.service.UserInfoResolver;

import java.util.List;
import java.util.stream.Collectors;

/** The permissions that a release's or template's teams may hold, and its teams. */
public class ReleasePermissionsView {
    private final List<String> permissions;
    private final List<TeamView> teams;

    public ReleasePermissionsView(List<String> permissions, Release release, UserInfoResolver userInfoResolver) {
        this.permissions = permissions;
        // Member full names are resolved now, once per member, so later changes to the release's
        // teams do not reach this view.
        this.teams = release.getTeams().stream().map(team -> new TeamView(team, userInfoResolver)).collect(Collectors.toList());
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public List<TeamView> getTeams() {
        return teams;
    }
}
