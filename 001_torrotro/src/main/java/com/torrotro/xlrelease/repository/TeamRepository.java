/*
 * Turns teams into RoleService data on a container id and back again. Every change loads all the
 * container's teams, edits that list and writes the full set of role assignments and role
 * permissions through saveTeamsToPlatform. A team's container is the parent of the team's id. On
 * reading, a principal counts as a global role when a global role has that name, and as a member
 * otherwise.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.core.api.dto.RolePermissions;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.security.RoleService;
import com.torrotro.xlrelease.domain.Team;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import static com.torrotro.xlrelease.repository.GateConditionRepository.indexOf;

/**
 * Teams of releases and folders, kept in the platform as roles on their container: the team's id
 * and name, its members and global roles as the role's principals, its permissions held on the
 * container.
 */
@Repository
public class TeamRepository {
    private final RoleService roleService;

    @Autowired
    public TeamRepository(RoleService roleService) {
        this.roleService = roleService;
    }

    public List<Team> getTeams(SecuredCis.SecuredCi securedCi) {
        return getTeams(securedCi.getSecurityUid());
    }

    public Team create(String containerId, Team team) {
        List<Team> teams = getTeams(containerId);
        teams.add(team);
        saveTeamsToPlatform(containerId, teams);
        return team;
    }

    public Team update(Team team) {
        String containerId = Ids.getParentId(team.getId());
        List<Team> teams = getTeams(containerId);
        // index throws NotFoundException when no team has the id, so nothing is written in that
        // case.
        teams.set(index(teams, team.getId()), team);
        saveTeamsToPlatform(containerId, teams);
        return team;
    }

    public void delete(String teamId) {
        String containerId = Ids.getParentId(teamId);
        List<Team> teams = getTeams(containerId);
        // This removes by position, not by object.
        teams.remove(index(teams, teamId));
        saveTeamsToPlatform(containerId, teams);
    }

    public List<Team> saveTeamsToPlatform(String containerId, List<Team> teams) {
        List<Role> roles = new ArrayList<>();
        List<RolePermissions> permissions = new ArrayList<>();
        for (Team team : teams) {
            // Members come first and global roles after them, in one principals list. getTeams
            // splits them apart again by name.
            List<String> principals = new ArrayList<>(team.getMembers());
            principals.addAll(team.getRoles());
            roles.add(new Role(team.getId(), team.getTeamName(), principals));
            // This Role is the engine's class, not the imported security Role, and it is built
            // from the same id and name. The permissions are copied into a new list.
            permissions.add(new RolePermissions(new com.torrotro.deployit.engine.api.security.Role(team.getId(), team.getTeamName()), new ArrayList<>(team.getPermissions())));
        }
        // The whole team list is written every time, assignments before permissions.
        // deleteTeamsFromPlatform depends on an empty list to clear a container.
        roleService.writeRoleAssignments(containerId, roles);
        roleService.writeRolePermissions(containerId, permissions);
        return teams;
    }

    public void deleteTeamsFromPlatform(String containerId) {
        saveTeamsToPlatform(containerId, new ArrayList<>());
    }

    private List<Team> getTeams(String containerId) {
        // Collects the names of the roles assigned globally, through readRoleAssignments with no
        // container. For example, principals [alice, Ops] with a global role named Ops give
        // members [alice] and roles [Ops].
        Set<String> globalRoles = roleService.readRoleAssignments().stream().map(Role::getName).collect(Collectors.toSet());
        Map<String, List<String>> permissions = roleService.readRolePermissions(containerId).stream()
                .collect(Collectors.toMap(p -> p.getRole().getId(), RolePermissions::getPermissions));
        return roleService.readRoleAssignments(containerId).stream().map(role -> {
            // Teams are made through the type's descriptor, with the role id as the team id,
            // rather than with new.
            Team team = Type.valueOf(Team.class).getDescriptor().newInstance(role.getId());
            team.setTeamName(role.getName());
            team.setMembers(role.getPrincipals().stream().filter(p -> !globalRoles.contains(p)).collect(Collectors.toList()));
            team.setRoles(role.getPrincipals().stream().filter(globalRoles::contains).collect(Collectors.toList()));
            // A role that has no permission entry gets an empty list that can still be changed.
            team.setPermissions(new ArrayList<>(permissions.getOrDefault(role.getId(), new ArrayList<>())));
            return team;
        }).collect(Collectors.toList());
    }

    private static int index(List<Team> teams, String teamId) {
        int index = indexOf(teams, teamId);
        if (index < 0) {
            throw new NotFoundException("Team [%s] not found", teamId);
        }
        return index;
    }
}
