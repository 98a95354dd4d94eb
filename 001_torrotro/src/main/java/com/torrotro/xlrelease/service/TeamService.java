/*
 * Manages the teams attached to releases and other containers. It adds, updates, bulk-replaces and
 * deletes teams on a live release, writes them through TeamRepository, and publishes team and
 * permission events on the event bus after each change. Every mutating call first checks that the
 * release is updatable and not inside a folder, then changes the release's in-memory team list and
 * writes that whole list back. Reads separate stored teams from effective teams. Archived releases
 * are answered from the teams the archived release itself carries.
 */
package com.torrotro.xlrelease.service;

import com.codahale.metrics.annotation.Timed;
import com.torrotro.deployit.engine.api.security.Role;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.domain.events.PermissionsUpdatedEvent;
import com.torrotro.xlrelease.domain.events.TeamCreatedEvent;
import com.torrotro.xlrelease.domain.events.TeamDeletedEvent;
import com.torrotro.xlrelease.domain.events.TeamUpdatedEvent;
import com.torrotro.xlrelease.domain.events.XLReleaseEvent;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.repository.SecuredCis;
import com.torrotro.xlrelease.repository.TeamRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.google.common.base.Preconditions.checkArgument;
import static com.torrotro.deployit.plugin.api.reflect.Type.valueOf;
import static com.torrotro.xlrelease.repository.CiCloneHelper.cloneCi;
import static com.torrotro.xlrelease.repository.Ids.getName;
import static com.torrotro.xlrelease.repository.Ids.getParentId;
import static com.torrotro.xlrelease.repository.Ids.isNullId;
import static com.torrotro.xlrelease.repository.Ids.isReleaseId;
import static com.torrotro.xlrelease.repository.Ids.releaseIdFrom;
import static java.util.Collections.singletonList;
import static java.util.stream.Collectors.toSet;

@Service
public class TeamService {

    /**
     * Container under which generateIdIfNecessary(Role) asks for unique role ids.
     */
    public static final String GLOBAL_ROLES_ROOT = Metadata.ConfigurationItemRoot.CONFIGURATION.getRootNodeName() + "/security/global";
    private TeamRepository teamRepository;
    private ReleaseRepository releaseRepository;
    private ArchivingService archivingService;
    private SecuredCis securedCis;
    private XLReleaseEventBus eventBus;
    private CiIdService ciIdService;

    @Autowired
    public TeamService(TeamRepository teamRepository, ReleaseRepository releaseRepository, ArchivingService archivingService, SecuredCis securedCis,
                       XLReleaseEventBus eventBus, CiIdService ciIdService) {
        this.teamRepository = teamRepository;
        this.releaseRepository = releaseRepository;
        this.archivingService = archivingService;
        this.securedCis = securedCis;
        this.eventBus = eventBus;
        this.ciIdService = ciIdService;
    }

    @Timed
    public Team addTeam(Release release, Team team) {
        // Both guards throw IllegalArgumentException with a message formatted from the release
        // title, and for this one also its status. When either fails, nothing is created and no
        // event is sent.
        checkReleaseIsUpdatable(release, "Can't add team to release '%s' because it is %s");
        checkReleaseIsNotInFolder(release, "Can't add team to release '%s' because it is inside a folder");
        // A team without an id gets one under the release before creation; a team that already has
        // an id keeps it.
        generateIdIfNecessary(release.getId(), team);
        Team addedTeam = teamRepository.create(release.getId(), team);
        // The team returned by the repository, not the argument, is added to the release and
        // carried by the event.
        release.addTeam(addedTeam);
        eventBus.publish(new TeamCreatedEvent(release, addedTeam));
        return addedTeam;
    }

    @Timed
    public Team updateTeam(String teamId, Team newTeam) {
        // The release is derived from the team id, so teamId must be a team id nested under a
        // release.
        String releaseId = releaseIdFrom(teamId);
        Release release = releaseRepository.findById(releaseId);
        checkReleaseIsUpdatable(release, "Can't update team on release '%s' because it is %s");
        checkReleaseIsNotInFolder(release, "Can't update team on release '%s' because it is inside a folder");
        // Loads the persisted teams, not the effective ones, so getTeamWithId and the later save
        // work on the release's own stored list.
        decorateWithStoredTeams(release);
        Team team = release.getTeamWithId(teamId);
        // System teams may change members and roles but must keep their team name.
        if (team.isSystemTeam()) {
            checkArgument(newTeam.getTeamName().equals(team.getTeamName()), "Cannot rename a system release");
        }
        // The snapshot is taken before the update so the event carries both the before and the
        // after state.
        Team original = cloneCi(team);
        release.updateTeam(newTeam);
        saveTeamsToPlatform(release);
        eventBus.publish(new TeamUpdatedEvent(release, original, newTeam));
        return team;
    }

    @Timed
    public List<Team> updateTeams(String releaseId, List<Team> updatedTeams) {
        Release release = releaseRepository.findById(releaseId);
        checkReleaseIsUpdatable(release, "Can't update teams on release '%s' because it is %s");
        checkReleaseIsNotInFolder(release, "Can't update teams on release '%s' because it is inside a folder");

        // Replaces whatever teams the release object held with the stored ones, so the diff below
        // runs against persisted state.
        decorateWithStoredTeams(release);

        List<Team> currentTeams = release.getTeams();
        Map<String, Set<String>> currentPermissions = getTeamsPermissions(currentTeams);

        // Teams are split with contains, so Team.equals decides identity. With current {A, B} and
        // updated {B, C}, A is deleted, B is updated and C is created.
        Set<Team> toDelete = currentTeams.stream()
                .filter(t -> !updatedTeams.contains(t))
                .collect(toSet());
        Set<Team> toUpdate = updatedTeams.stream()
                .filter(currentTeams::contains)
                .collect(toSet());
        Set<Team> toCreate = updatedTeams.stream()
                .filter(t -> !currentTeams.contains(t))
                .collect(toSet());
        // Events are collected and published only after saveTeamsToPlatform returns, so a save
        // that throws publishes none of them.
        List<XLReleaseEvent> teamEvents = new ArrayList<>();
        toDelete.forEach(t -> {
            release.deleteTeam(t.getId());
            teamEvents.add(new TeamDeletedEvent(release, t));
        });
        toUpdate.forEach(t -> {
            Team currentTeam = release.getTeamWithId(t.getId());
            Team original = cloneCi(currentTeam);
            release.updateTeam(t);
            // An update event is raised only when members or roles differ. An unchanged team is
            // still written, but silently.
            if (!teamsAreEqual(original, t)) {
                teamEvents.add(new TeamUpdatedEvent(release, original, t));
            }
        });
        toCreate.forEach(t -> {
            release.addTeam(t);
            teamEvents.add(new TeamCreatedEvent(release, t));
        });
        // Permissions are compared per team name across the whole release. One
        // PermissionsUpdatedEvent therefore covers any permission change, including one caused by
        // an added or a deleted team.
        Map<String, Set<String>> newPermissions = getTeamsPermissions(release.getTeams());
        if (!newPermissions.equals(currentPermissions)) {
            teamEvents.add(new PermissionsUpdatedEvent(release.getTeams()));
        }
        saveTeamsToPlatform(release);
        teamEvents.forEach(eventBus::publish);
        return release.getTeams();
    }

    @Timed
    public void deleteTeam(Release release, String teamId) {
        checkReleaseIsUpdatable(release, "Can't delete team from release '%s' because it is %s");
        checkReleaseIsNotInFolder(release, "Can't delete team from release '%s' because it is inside a folder");

        // Fetched before the deletion so the event can still carry the removed team.
        Team team = release.getTeamWithId(teamId);
        release.deleteTeam(teamId);
        saveTeamsToPlatform(release);
        eventBus.publish(new TeamDeletedEvent(release, team));
    }

    public List<Team> saveTeamsToPlatform(Release release) {
        return saveTeamsToPlatform(release.getId(), release.getTeams());
    }

    /**
     * Rejects the call if any team that already has an id lives under a different container. Teams
     * without ids are accepted and get ids under containerId before the repository write.
     */
    public List<Team> saveTeamsToPlatform(String containerId, List<Team> teams) {
        Optional<Team> invalidTeam = teams.stream()
                .filter(t -> !Ids.isNullId(t.getId()) && !containerId.equals(getParentId(t.getId())))
                .findFirst();
        checkArgument(!invalidTeam.isPresent(), "Cannot save team '%s' as it does not belong to '%s'", invalidTeam, containerId);
        teams.forEach(t -> generateIdIfNecessary(containerId, t));
        return teamRepository.saveTeamsToPlatform(containerId, teams);
    }

    public void deleteTeamsFromPlatform(String containerId) {
        teamRepository.deleteTeamsFromPlatform(containerId);
    }

    public Optional<Team> findTeamByName(String containerId, String teamName) {
        return findTeamsByNames(containerId, singletonList(teamName)).findFirst();
    }

    public Stream<Team> findTeamsByNames(String containerId, Collection<String> teamNames) {
        return getEffectiveTeams(containerId)
                .stream()
                .filter(t -> teamNames.contains(t.getTeamName()));
    }

    public void decorateWithEffectiveTeams(Release release) {
        // Overwrites the release's team list with the effective teams; the stored list is not
        // kept.
        release.setTeams(getEffectiveTeams(release));
    }

    public List<Team> getEffectiveTeams(Release release) {
        // Archived releases keep their own team list. Live ones read teams from whichever secured
        // CI SecuredCis reports as effective for the release id.
        if (release.isArchived()) {
            return release.getTeams();
        }
        return teamRepository.getTeams(securedCis.getEffectiveSecuredCi(release.getId()));
    }

    public List<Team> getEffectiveTeams(String containerId) {
        // For a plain id, the archived case is detected by isArchivedRelease, and the teams then
        // come from the archived copy of the release.
        if (isArchivedRelease(containerId)) {
            return archivingService.getRelease(containerId).getTeams();
        }
        return teamRepository.getTeams(securedCis.getEffectiveSecuredCi(containerId));
    }

    public void decorateWithStoredTeams(Release release) {
        release.setTeams(getStoredTeams(release));

    }

    public List<Team> getStoredTeams(Release release) {
        // Unlike getEffectiveTeams, live releases read from the secured CI that getSecuredCi
        // returns for the release id itself.
        if (release.isArchived()) {
            return release.getTeams();
        }
        return teamRepository.getTeams(securedCis.getSecuredCi(release.getId()));
    }

    public List<Team> getStoredTeams(String containerId) {
        if (isArchivedRelease(containerId)) {
            return archivingService.getRelease(containerId).getTeams();
        }
        return teamRepository.getTeams(securedCis.getSecuredCi(containerId));
    }


    private void checkReleaseIsUpdatable(Release release, String message) {
        checkArgument(release.isUpdatable(), message, release.getTitle(), release.getStatus());
    }

    private void checkReleaseIsNotInFolder(Release release, String message) {
        checkArgument(!Ids.isInFolder(release.getId()), message, release.getTitle());
    }

    /**
     * Set comparison ignores order and duplicates, so members [a, b] and [b, a, a] count as equal.
     * Permissions are not compared here.
     */
    private boolean teamsAreEqual(Team original, Team updated) {
        return new HashSet<>(original.getMembers()).equals(new HashSet<>(updated.getMembers()))
                && new HashSet<>(original.getRoles()).equals(new HashSet<>(updated.getRoles()));
    }

    /**
     * Keys the result by team name. Collectors.toMap throws IllegalStateException if two teams
     * share a name.
     */
    private Map<String, Set<String>> getTeamsPermissions(Collection<Team> teams) {
        return teams.stream().collect(Collectors.toMap(
                Team::getTeamName,
                t -> new HashSet<>(t.getPermissions())

        ));
    }

    /**
     * True only for a release id that is absent from the live repository and present in the
     * archive; the live check runs first.
     */
    private boolean isArchivedRelease(String containerId) {
        return isReleaseId(containerId) && !releaseRepository.exists(containerId) && archivingService.exists(containerId);
    }

    public void generateIdIfNecessary(String containerId, Team team) {
        if (isNullId(team.getId())) {
            team.setId(ciIdService.getUniqueId(valueOf(Team.class), containerId));
        }
    }

    /**
     * Null roles are ignored. A null id or the value "-1" counts as unassigned, and the role then
     * gets only what getName extracts from a fresh unique id under GLOBAL_ROLES_ROOT.
     */
    public void generateIdIfNecessary(Role role) {
        if (role != null && (isNullId(role.getId()) || "-1".equals(role.getId()))) {
            role.setId(getName(ciIdService.getUniqueId("Role", GLOBAL_ROLES_ROOT)));
        }
    }
}
