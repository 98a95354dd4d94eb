/*
 * Keeps a team's name and three string lists (member usernames, role names and permissions) and
 * answers membership, role overlap and reserved-name questions from them.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.security.Role;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Users and roles that get a set of permissions on a release, template or folder. */
@Metadata
public class Team extends BaseConfigurationItem {

    /**
     * isSystemTeam compares teamName exactly and case-sensitively against these names, so a team
     * with any other spelling is not a system team.
     */
    private static final List<String> SYSTEM_TEAMS = Arrays.asList("Folder Owner", "Release Admin", "Template Owner");

    @Property
    private String teamName;

    @Property(required = false)
    private List<String> members = new ArrayList<>();

    @Property(required = false)
    private List<String> roles = new ArrayList<>();

    @Property(required = false)
    private List<String> permissions = new ArrayList<>();

    /** One of the teams that the server creates and that keep their names. */
    public boolean isSystemTeam() {
        return SYSTEM_TEAMS.contains(teamName);
    }

    public boolean hasMember(String username) {
        // The username is matched with equals, so the check is case-sensitive.
        return members.contains(username);
    }

    public boolean hasAnyRole(List<Role> roles) {
        // The parameter hides the field, which is why the field is reached as this.roles. Matching
        // is by role name, and an empty argument list gives false.
        return roles.stream().anyMatch(role -> this.roles.contains(role.getName()));
    }

    public void addMember(String username) {
        // Null and duplicate usernames are ignored here; setMembers, by contrast, accepts any list
        // as it is.
        if (username != null && !members.contains(username)) {
            members.add(username);
        }
    }

    public String getTeamName() {
        return teamName;
    }

    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    public List<String> getMembers() {
        return members;
    }

    public void setMembers(List<String> members) {
        this.members = members;
    }

    public List<String> getRoles() {
        return roles;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }
}
