/*
 * Reads and replaces the teams of a release or a folder, converting between Team domain objects
 * and TeamView. Both operations first check edit rights on the container and reject ids that are
 * neither release nor folder ids. An update rejects unknown permission names, sends release teams
 * through ReleaseActorService and folder teams to TeamService, and for folders may require the
 * system teams to be present.
 */
package com.torrotro.xlrelease.api.v1;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.api.v1.views.TeamView;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.service.TeamService;
import com.torrotro.xlrelease.service.UserInfoResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.deployit.checks.Checks.checkNotNull;

@Component
class TeamFacade {

    private PermissionChecker permissions;
    private TeamService teamService;
    private UserInfoResolver userInfoResolver;
    private ReleaseActorService releaseActorService;
    /**
     * Team names that a checked folder update must contain.
     */
    private static final List<String> SYSTEM_TEAMS = Arrays.asList("Folder Owner", "Release Admin", "Template Owner");

    @Autowired
    public TeamFacade(PermissionChecker permissions, TeamService teamService, UserInfoResolver userInfoResolver,
                      ReleaseActorService releaseActorService) {
        this.permissions = permissions;
        this.teamService = teamService;
        this.userInfoResolver = userInfoResolver;
        this.releaseActorService = releaseActorService;
    }

    /**
     * Reading teams requires the same edit rights as writing them.
     */
    public List<TeamView> getTeams(String containerId) {
        checkEdit(containerId);
        return teamService.getEffectiveTeams(containerId).stream()
                .map(team -> new TeamView(team, userInfoResolver))
                .collect(Collectors.toList());
    }

    public List<TeamView> setTeams(String containerId, List<TeamView> teamsToUpdate) {
        // Checks run in order: null list, container edit rights, permission names, all before any
        // team is converted.
        checkNotNull(teamsToUpdate, "No teams submitted for update.");
        checkEdit(containerId);
        checkPermissions(teamsToUpdate);
        List<Team> submittedTeams = teamsToUpdate.stream().map(TeamView::toTeam)
                .collect(Collectors.toList());
        List<Team> updatedTeams;
        if (Ids.isReleaseId(containerId)) {
            updatedTeams = releaseActorService.updateTeams(containerId, submittedTeams);
        } else {
            // The system-team check runs for the root folder or a non-empty list, so submitting an
            // empty list for a non-root folder skips it, while for the root folder it fails
            // listing all three names.
            if (Ids.isInRootFolder(containerId) || teamsToUpdate.size() > 0) {
                checkSystemTeamsArePresent(teamsToUpdate);
            }
            updatedTeams = teamService.saveTeamsToPlatform(containerId, submittedTeams);
        }
        return updatedTeams.stream().map(team -> new TeamView(team, userInfoResolver)).collect(Collectors
                .toList());
    }

    /**
     * Copies SYSTEM_TEAMS and removes every submitted name; submitting "Folder Owner" and "Release
     * Admin" leaves ["Template Owner"] and fails.
     */
    private void checkSystemTeamsArePresent(List<TeamView> teamsToUpdate) {
        List<String> missingSystemTeams = new ArrayList<>(SYSTEM_TEAMS);
        List<String> updateTeams = teamsToUpdate.stream()
                .map(TeamView::getTeamName)
                .collect(Collectors.toList());
        missingSystemTeams.removeAll(updateTeams);
        checkArgument(missingSystemTeams.isEmpty(), "Cannot update teams with the following system teams missing: " +
                "%s", missingSystemTeams);
    }

    /**
     * Collects permission names that Permission.find does not recognise across all teams; the
     * TreeSet removes duplicates and sorts them before they are joined with ", " in the error.
     */
    private void checkPermissions(List<TeamView> teamsToUpdate) {
        Set<String> unknownPermissions = new TreeSet<>();
        teamsToUpdate.forEach(e -> unknownPermissions
                .addAll(e.getPermissions().stream().filter(p -> Permission.find(p) == null)
                        .collect(Collectors.toList())));
        checkArgument(unknownPermissions.isEmpty(), "Unknown permissions found: '%s'", unknownPermissions.stream()
                .collect(Collectors.joining(", ")));
    }

    /**
     * Release ids need release edit permission, folder ids need EDIT_FOLDER_SECURITY, and any
     * other id raises IncorrectArgumentException.
     */
    private void checkEdit(String teamContainerId) {
        if (Ids.isReleaseId(teamContainerId)) {
            permissions.checkEdit(teamContainerId);
        } else if (Ids.isFolderId(teamContainerId)) {
            permissions.check(XLReleasePermissions.EDIT_FOLDER_SECURITY, teamContainerId);
        } else {
            throw new Checks.IncorrectArgumentException("[%s] is not a release or a folder", teamContainerId);
        }
    }
}
