/*
 * Manages teams attached to a release or a folder. Every endpoint first runs checkEdit, which
 * picks the permission from the kind of container id and rejects any other id. Release teams are
 * changed through releaseActorService, while folder teams go to teamRepository or teamService.
 * Adding or saving teams requires a "Release Admin" team either among the container's current
 * effective teams or among the submitted ones.
 */
package com.torrotro.xlrelease.api.internal;

import com.codahale.metrics.annotation.Timed;
import com.torrotro.deployit.checks.Checks.IncorrectArgumentException;
import com.torrotro.deployit.plumbing.id.IdParam;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.repository.TeamRepository;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.service.TeamService;
import com.torrotro.xlrelease.service.UserInfoResolver;
import com.torrotro.xlrelease.views.TeamView;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.xlrelease.repository.Ids.getParentId;
import static com.torrotro.xlrelease.repository.Ids.isFolderId;
import static com.torrotro.xlrelease.repository.Ids.isReleaseId;
import static java.util.Collections.singletonList;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

/**
 * REST Resource class for the teams.
 * List of the available APIs:
 * ID | Method | Endpoint
 * ---------------------------------------------------------------------------------
 * [1]  GET /teams/{containerId}                 Retrieve teams by container id (folder or release)
 * [2]  POST /teams/{containerId}                Update teams for container id Release or Folder
 * [3]  POST /teams/{containerId}/new            Add team to container id Release or Folder
 * [4]  PUT /teams/{team-id}                     Update team
 * [5]  DELETE /teams/{team-id}                  Delete team
 * [6]  DELETE /teams/{containerId}              Delete all team from container id Release or Folder
 */

@Path("/teams")
@Consumes(APPLICATION_JSON)
@Produces(APPLICATION_JSON)
@Controller
public class TeamResource {

    /**
     * Injected collaborators. userInfoResolver is used only when teams are turned into TeamView
     * responses.
     */
    private PermissionChecker permissions;
    private UserInfoResolver userInfoResolver;
    private ReleaseActorService releaseActorService;
    private TeamRepository teamRepository;
    private TeamService teamService;

    @Autowired
    public TeamResource(PermissionChecker permissions, UserInfoResolver userInfoResolver,
                        ReleaseActorService releaseActorService, TeamRepository teamRepository, TeamService teamService) {
        this.permissions = permissions;
        this.userInfoResolver = userInfoResolver;
        this.releaseActorService = releaseActorService;
        this.teamRepository = teamRepository;
        this.teamService = teamService;
    }

    @GET
    @Timed
    @Path("{teamContainerId:.*(Release|Folder)[^/-]*}")
    public List<TeamView> getTeams(@PathParam("teamContainerId") @IdParam String teamContainerId) {
        checkEdit(teamContainerId);
        // The effective teams for the container are mapped to views. isReleaseAdminTeamPresent
        // also calls this method, so it runs checkEdit a second time.
        return teamService.getEffectiveTeams(teamContainerId).stream().map(team -> new TeamView(team, userInfoResolver)).collect(Collectors.toList());
    }

    @POST
    @Timed
    @Path("{teamContainerId:.*(Release|Folder)[^/-]*}/new")
    public TeamView addTeam(@PathParam("teamContainerId") @IdParam String teamContainerId,
                            TeamView teamView) {
        checkEdit(teamContainerId);
        // The new team passes the check if the container already has a "Release Admin" team or if
        // the new team is named that. Adding "Developers" to a container without one is rejected.
        checkArgument(isReleaseAdminTeamPresent(teamContainerId, singletonList(teamView)),
                "Cannot add team %s in %s, missing 'Release Admin' team", teamView, teamContainerId);

        Team team = teamView.toTeam();
        if (isReleaseId(teamContainerId)) {
            team = releaseActorService.addTeam(teamContainerId, team);
        } else {
            // Folder teams may need an id generated before the repository creates them. Release
            // teams are left to the actor.
            teamService.generateIdIfNecessary(teamContainerId, team);
            team = teamRepository.create(teamContainerId, team);
        }
        return new TeamView(team, userInfoResolver);
    }

    @DELETE
    @Timed
    @Path("/{teamId:.*Team[^/-]*}")
    public void deleteTeam(@PathParam("teamId") @IdParam String teamId) {
        // The container is the parent of the team id, and it decides both the permission check and
        // which store deletes the team.
        String teamContainerId = getParentId(teamId);
        checkEdit(teamContainerId);
        if (isReleaseId(teamContainerId)) {
            releaseActorService.deleteTeam(teamId);
        } else {
            teamRepository.delete(teamId);
        }
    }

    @DELETE
    @Timed
    @Path("/{teamContainerId:.*(Release|Folder)[^/-]*}")
    public void deleteAllOwnTeams(@PathParam("teamContainerId") @IdParam String teamContainerId) {
        checkEdit(teamContainerId);
        if (isReleaseId(teamContainerId)) {
            // For a release, all its teams are removed by saving an empty list. No "Release Admin"
            // check applies to this path.
            releaseActorService.updateTeams(teamContainerId, Collections.emptyList());
        } else {
            teamService.deleteTeamsFromPlatform(teamContainerId);
        }
    }

    @PUT
    @Timed
    @Path("{teamId:.*Team[^/-]*}")
    public TeamView updateTeam(@PathParam("teamId") @IdParam String teamId, TeamView newTeam) {
        String teamContainerId = getParentId(teamId);
        checkEdit(teamContainerId);
        // The id from the path overrides any id in the body, so only the checked team is written.
        newTeam.setId(teamId);

        Team team;
        // Release teams are updated through the actor by id. Folder teams go straight to the
        // repository with the id already overwritten.
        if (isReleaseId(teamContainerId)) {
            team = releaseActorService.updateTeam(teamId, newTeam.toTeam());
        } else {
            team = teamRepository.update(newTeam.toTeam());
        }
        return new TeamView(team, userInfoResolver);
    }

    @POST
    @Timed
    @Path("{teamContainerId:.*(Release|Folder)[^/-]*}")
    public List<TeamView> updateTeams(@PathParam("teamContainerId") @IdParam String teamContainerId,
                                      List<TeamView> updatedListOfTeams) {
        checkEdit(teamContainerId);
        // The check passes if either the current teams or the submitted list holds "Release
        // Admin". A submitted list without one still saves when one already exists.
        checkArgument(isReleaseAdminTeamPresent(teamContainerId, updatedListOfTeams),
                "Cannot save teams %s in %s, missing 'Release Admin' team", updatedListOfTeams, teamContainerId);

        List<Team> submittedTeams = updatedListOfTeams.stream().map(TeamView::toTeam).collect(Collectors.toList());
        List<Team> updatedTeams;
        if (isReleaseId(teamContainerId)) {
            updatedTeams = releaseActorService.updateTeams(teamContainerId, submittedTeams);
        } else {
            // Folder teams are saved to the platform in one call, and whatever it returns is what
            // the response shows.
            updatedTeams = teamService.saveTeamsToPlatform(teamContainerId, submittedTeams);
        }
        return updatedTeams.stream().map(team -> new TeamView(team, userInfoResolver)).collect(Collectors.toList());
    }

    /**
     * The container kind decides the permission: release edit for releases, EDIT_FOLDER_SECURITY
     * for folders. Any other parent, such as one derived from an unexpected team id, fails with
     * IncorrectArgumentException.
     */
    private void checkEdit(String teamContainerId) {
        if (isReleaseId(teamContainerId)) {
            permissions.checkEdit(teamContainerId);
        } else if (isFolderId(teamContainerId)) {
            permissions.check(XLReleasePermissions.EDIT_FOLDER_SECURITY, teamContainerId);
        } else {
            throw new IncorrectArgumentException("[%s] is not a release or a folder", teamContainerId);
        }
    }

    private boolean isReleaseAdminTeamPresent(String containerId, List<TeamView> updatedListOfTeams) {
        return isReleaseAdminTeamPresent(getTeams(containerId)) || isReleaseAdminTeamPresent(updatedListOfTeams);
    }

    private boolean isReleaseAdminTeamPresent(List<TeamView> teamViewList) {
        // The match is exact and case-sensitive. Because the literal's equals is called, a team
        // with a null name simply does not match.
        return teamViewList.stream()
                .anyMatch(team -> "Release Admin".equals(team.getTeamName()));
    }

}
