/*
 * Converts a domain Team into an API view and back. The view puts users and roles into one members
 * list, each tagged PRINCIPAL or ROLE. toTeam splits that list back into two. Permissions are
 * copied into a new list in both directions, so editing the view afterwards does not change the
 * team it came from or the team it produced.
 */
package com.torrotro.xlrelease.api.v1.views;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlplatform.documentation.PublicApiMember;
import com.torrotro.xlplatform.documentation.PublicApiRef;
import com.torrotro.xlplatform.documentation.ShowOnlyPublicApiMembers;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.service.UserInfoResolver;

import java.util.ArrayList;
import java.util.List;

import static com.torrotro.xlrelease.api.v1.views.TeamMemberView.MemberType.PRINCIPAL;
import static com.torrotro.xlrelease.api.v1.views.TeamMemberView.MemberType.ROLE;

/** A team of a release, template or folder: its users and roles as members, and its permissions. */
@PublicApiRef
@ShowOnlyPublicApiMembers
public class TeamView {
    private String id;
    private String teamName;
    /**
     * Both lists start empty, so a view that has no members or permissions in the request converts
     * to a team with empty lists.
     */
    private List<TeamMemberView> members = new ArrayList<>();
    private List<String> permissions = new ArrayList<>();

    @PublicApiMember
    public TeamView() {
    }

    /**
     * Users are added first, then roles, each with its member type. For example, members [alice]
     * and roles [ops] give the members list [alice/PRINCIPAL, ops/ROLE].
     */
    public TeamView(Team team, UserInfoResolver userInfoResolver) {
        this.id = team.getId();
        this.teamName = team.getTeamName();
        team.getMembers().forEach(name -> members.add(new TeamMemberView(name, PRINCIPAL, userInfoResolver)));
        team.getRoles().forEach(name -> members.add(new TeamMemberView(name, ROLE, userInfoResolver)));
        this.permissions = new ArrayList<>(team.getPermissions());
    }

    public Team toTeam() {
        // The new team keeps the view's id. A null id creates a team without one.
        Team team = Type.valueOf(Team.class).getDescriptor().newInstance(id);
        team.setTeamName(teamName);
        List<String> users = new ArrayList<>();
        List<String> roles = new ArrayList<>();
        // Only the ROLE type goes to roles, and every other type, PRINCIPAL included, goes to
        // users. This is the reverse of the constructor, so a round trip keeps both groups, each
        // in its original order.
        members.forEach(member -> (member.getType() == ROLE ? roles : users).add(member.getName()));
        team.setMembers(users);
        team.setRoles(roles);
        // The copy means later edits to the view's permissions list do not reach the team.
        team.setPermissions(new ArrayList<>(permissions));
        return team;
    }

    @PublicApiMember
    public String getId() {
        return id;
    }

    @PublicApiMember
    public void setId(String id) {
        this.id = id;
    }

    @PublicApiMember
    public String getTeamName() {
        return teamName;
    }

    @PublicApiMember
    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    @PublicApiMember
    public List<TeamMemberView> getMembers() {
        return members;
    }

    @PublicApiMember
    public void setMembers(List<TeamMemberView> members) {
        this.members = members;
    }

    @PublicApiMember
    public List<String> getPermissions() {
        return permissions;
    }

    @PublicApiMember
    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }
}
