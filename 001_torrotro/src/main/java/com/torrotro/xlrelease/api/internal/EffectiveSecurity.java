/*
 * Holds the permission names that EffectiveSecurityDecorator finds the current user has on a
 * release, and the names of the teams that grant them; the getters return the stored sets
 * themselves.
 */
package com.torrotro.xlrelease.api.internal;

import java.util.Set;

/** What the current user may do on a release or template, and the teams that let them. */
public class EffectiveSecurity {
    private final Set<String> permissions;
    private final Set<String> teams;

    public EffectiveSecurity(Set<String> permissions, Set<String> teams) {
        this.permissions = permissions;
        this.teams = teams;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public Set<String> getTeams() {
        return teams;
    }
}
