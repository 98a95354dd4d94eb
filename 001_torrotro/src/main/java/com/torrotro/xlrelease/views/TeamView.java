/*
 * Converts a Team into a bean for the screens and back. The constructor swaps each member name for
 * a UserView with the full name the resolver gives, and toTeam reduces members to user names
 * again. Roles and permissions are copied into new lists in both directions, so the view's lists
 * are never the ones the team was given.
 */
package com.torrotro.xlrelease.views;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plumbing.id.DomainIdDeserializer;
import com.torrotro.deployit.plumbing.id.DomainIdSerializer;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.service.UserInfoResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** A team as the screens show it: its members with their full names, its roles and permissions. */
public class TeamView {
    @JsonSerialize(using = DomainIdSerializer.class)
    @JsonDeserialize(using = DomainIdDeserializer.class)
    private String id;
    private String teamName;
    /**
     * These start as empty lists, so a request that leaves out members, roles or permissions still
     * converts; one that sends null for them makes toTeam throw NullPointerException.
     */
    private List<UserView> members = new ArrayList<>();
    private List<String> roles = new ArrayList<>();
    private List<String> permissions = new ArrayList<>();

    public TeamView() {
    }

    public TeamView(Team team, UserInfoResolver userInfoResolver) {
        this.id = team.getId();
        this.teamName = team.getTeamName();
        this.members = team.getMembers().stream().map(name -> new UserView(name, userInfoResolver.getFullNameOf(name))).collect(Collectors.toList());
        this.roles = new ArrayList<>(team.getRoles());
        this.permissions = new ArrayList<>(team.getPermissions());
    }

    public Team toTeam() {
        // The team comes from its type descriptor with the view's id, which is null when none was
        // set.
        Team team = Type.valueOf(Team.class).getDescriptor().newInstance(id);
        team.setTeamName(teamName);
        // Full names are dropped here: a member (ops1, Ops One) becomes just ops1.
        team.setMembers(members.stream().map(UserView::getUsername).collect(Collectors.toList()));
        team.setRoles(new ArrayList<>(roles));
        team.setPermissions(new ArrayList<>(permissions));
        return team;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTeamName() {
        return teamName;
    }

    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    public List<UserView> getMembers() {
        return members;
    }

    public void setMembers(List<UserView> members) {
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

    @Override
    public String toString() {
        // Returns the team name alone, or null when it is unset.
        return teamName;
    }
}
