package com.torrotro.xlrelease.api.v1;

import com.codahale.metrics.annotation.Timed;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.xlplatform.documentation.PublicApi;
import com.torrotro.xlplatform.documentation.PublicApiMember;
import com.torrotro.xlplatform.documentation.ShowOnlyPublicApiMembers;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.api.ApiService;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.PhaseVersion;
import com.torrotro.xlrelease.rest.AllCILevels;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.service.PhaseService;
import com.torrotro.xlrelease.service.ReleaseService;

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
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import static com.google.common.base.Strings.isNullOrEmpty;
import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.xlrelease.repository.PhaseVersion.ALL;
import static com.torrotro.xlrelease.repository.PhaseVersion.isPhaseVersion;
import static org.slf4j.LoggerFactory.getLogger;

/**
 * REST entry point for phases. Permissions are checked against the owning release, which is
 * derived from the phase or container id.
 */
@Path("/api/v1/phases")
@AllCILevels
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Controller
@PublicApi
@ShowOnlyPublicApiMembers
public class PhaseApi implements ApiService {

    private static final Logger logger = getLogger(PhaseApi.class);

    public static final String SERVICE_NAME = "phaseApi";
    private PermissionChecker permissions;
    private PhaseService phaseService;
    private ReleaseService releaseService;
    private ReleaseActorService releaseActorService;

    @Autowired
    public PhaseApi(PermissionChecker permissions, PhaseService phaseService, ReleaseService releaseService, ReleaseActorService releaseActorService) {
        this.permissions = permissions;
        this.phaseService = phaseService;
        this.releaseService = releaseService;
        this.releaseActorService = releaseActorService;
    }

    @Override
    public String serviceName() {
        return SERVICE_NAME;
    }

    /**
     * Gets phase specified by id.
     *
     * @param phaseId id of phase to find.
     * @return the phase {@link Phase}.
     */
    @GET
    @Path("/{phaseId:.*/Phase[^/]*}")
    @PublicApiMember
    @Timed
    public Phase getPhase(@PathParam("phaseId") String phaseId) {
        // Phases have no separate permissions, so view rights on the release are checked instead.
        permissions.checkView(Ids.releaseIdFrom(phaseId));
        return phaseService.findById(phaseId);
    }

    /**
     * Updates phase.
     *
     * @param phaseId  id of phase to be updated.
     * @param newPhase new phase configuration.
     * @return updated phase {@link Phase}.
     */
    @PUT
    @Path("/{phaseId:.*/Phase[^/]*}")
    @Timed
    public Phase updatePhase(@PathParam("phaseId") String phaseId, Phase newPhase) {
        // Updates go through releaseActorService, so edits are applied through the release's actor
        // rather than directly in the repository.
        permissions.checkEdit(Ids.releaseIdFrom(phaseId));
        return releaseActorService.updatePhase(phaseId, newPhase);
    }

    /**
     * Updates phase.
     *
     * @param newPhase new phase configuration.
     * @return updated phase {@link Phase}.
     */
    @PublicApiMember
    @Timed
    public Phase updatePhase(Phase newPhase) {
        // The id is taken from the body, so newPhase and its id must not be null.
        return updatePhase(newPhase.getId(), newPhase);
    }


    /**
     * Adds task to the phase or task specified by id.
     * Optionally, the position of task can be set with explicitly set task position.
     *
     * @param containerId id of phase or task to add task to.
     * @param task        new task configuration.
     * @param position    position of task in phase.
     * @return added Task {@link Task}.
     */
    @POST
    @Path("/{containerId:.*/Phase.*?}/tasks")
    @PublicApiMember
    @Timed
    public Task addTask(@PathParam("containerId") String containerId, Task task, @QueryParam("position") Integer position) {
        // The container may be a task, so the release id is derived from it and edit-task rights
        // are required as well.
        String releaseId = Ids.releaseIdFrom(containerId);
        permissions.checkView(releaseId);
        permissions.checkEdit(releaseId);
        permissions.checkEditTask(releaseId);

        // Argument errors from the actor become IncorrectArgumentException so they surface as
        // client errors. This is the only handler here that also logs.
        try {
            return releaseActorService.createTask(containerId, task, position);
        } catch (IllegalArgumentException e) {
            logger.error("Could not add a task to a phase", e);
            throw new Checks.IncorrectArgumentException(e.getMessage());
        }
    }

    /**
     * Gets phases with specified title.
     *
     * @param phaseTitle title of phases to find.
     * @param releaseId  id of release to search in.
     * @return List of {@link Phase}.
     */
    @GET
    @Path("/byTitle")
    @PublicApiMember
    @Timed
    public List<Phase> searchPhasesByTitle(@QueryParam("phaseTitle") String phaseTitle,
                                           @QueryParam("releaseId") String releaseId) {
        // Both parameters are required, and an empty string counts as missing.
        checkArgument(!isNullOrEmpty(phaseTitle), "Query parameter phaseTitle must be provided");
        checkArgument(!isNullOrEmpty(releaseId), "Query parameter releaseId must be provided");

        // The release is loaded before the view check because the check takes the release object.
        Release release = releaseService.findById(releaseId);
        permissions.checkView(release);

        return release.getPhasesByTitle(phaseTitle);
    }

    /**
     * Gets phases containing provided phase title.
     *
     * @param phaseTitle   title of phases to find.
     * @param releaseId    id of release to search in.
     * @param phaseVersion phase version type.
     * @return List of {@link Phase}.
     */
    @GET
    @Path("/search")
    @PublicApiMember
    @Timed
    public List<Phase> searchPhases(@QueryParam("phaseTitle") String phaseTitle,
                                    @QueryParam("releaseId") String releaseId,
                                    @QueryParam("phaseVersion") PhaseVersion phaseVersion) {
        // Only releaseId is required. phaseTitle may be empty and is passed through to
        // getPhasesContainingInTitle.
        checkArgument(!isNullOrEmpty(releaseId), "Query parameter releaseId must be provided");

        Release release = releaseService.findById(releaseId);
        permissions.checkView(release);

        List<Phase> filteredPhases = release.getPhasesContainingInTitle(phaseTitle);
        filteredPhases = filterPhasesForPhaseVersion(filteredPhases, phaseVersion);
        // The filtered list is reversed in place, so results come back in the opposite order to
        // getPhasesContainingInTitle.
        Collections.reverse(filteredPhases);

        return filteredPhases;
    }

    /**
     * A null version or ALL returns the same list instance without filtering. Otherwise a new list
     * is built.
     */
    public List<Phase> filterPhasesForPhaseVersion(List<Phase> phases, PhaseVersion phaseVersion) {
        if (phaseVersion == null || phaseVersion == ALL) {
            return phases;
        }
        return phases.stream().
                filter(phase -> isPhaseVersion(phase, phaseVersion)).
                collect(Collectors.toList());
    }

    /**
     * Adds phase to specified release.
     * Optionally, the position of phase can be set.
     *
     * @param releaseId id of release to add phase to.
     * @param phaseDto  new phase configuration.
     * @param position  position of phase in release.
     * @return added Phase {@link Phase}.
     */
    @POST
    @Path("/{releaseId:.*Release[^/]*}/phase")
    @PublicApiMember
    @Timed
    public Phase addPhase(@PathParam("releaseId") String releaseId, Phase phaseDto, @QueryParam("position") Integer position) {
        // An IllegalArgumentException from the actor, for example a bad position, is turned into a
        // client argument error.
        permissions.checkView(releaseId);
        permissions.checkEdit(releaseId);
        try {
            return releaseActorService.addPhase(releaseId, phaseDto, position);
        } catch (IllegalArgumentException e) {
            throw new Checks.IncorrectArgumentException(e.getMessage());
        }
    }

    /**
     * Copies phase specified by id to specified position in release.
     *
     * @param phaseIdToCopy id of targeted phase.
     * @param targetPosition position of copied phase.
     * @return added Phase {@link Phase}.
     */
    @POST
    @Path("/{phaseId:.*/Phase[^/]*}/copy")
    @PublicApiMember
    @Timed
    public Phase copyPhase(@PathParam("phaseId") String phaseIdToCopy, @QueryParam("targetPosition") int targetPosition) {
        // targetPosition is a primitive int, so an omitted parameter becomes 0.
        final String releaseId = Ids.releaseIdFrom(phaseIdToCopy);
        permissions.checkCopyPhase(releaseId);
        try {
            return releaseActorService.copyPhase(releaseId,phaseIdToCopy, targetPosition);
        } catch (IllegalArgumentException e) {
                throw new Checks.IncorrectArgumentException(e.getMessage());
        }
    }

    /**
     * Adds phase to specified release.
     *
     * @param releaseId id of release to add phase to.
     * @param phaseDto  new phase configuration.
     * @return added Phase {@link Phase}.
     */
    @PublicApiMember
    @Timed
    public Phase addPhase(String releaseId, Phase phaseDto) {
        return addPhase(releaseId, phaseDto, null);
    }

    /**
     * Creates new phase.
     *
     * @return new Phase with title {@code New Phase}.
     */
    @PublicApiMember
    @Timed
    public Phase newPhase() {
        return newPhase("New Phase");
    }

    /**
     * Creates new phase with specified title.
     *
     * @param title title of phase to create.
     * @return new Phase.
     */
    @PublicApiMember
    @Timed
    public Phase newPhase(String title) {
        // This only builds an unsaved Phase with a title and no id; nothing is persisted until it
        // is added to a release.
        Phase result = new Phase();
        result.setTitle(title);
        return result;
    }

    /**
     * Deletes phase specified by id.
     *
     * @param phaseId id of phase to be deleted.
     */
    @DELETE
    @Path("/{phaseId:.*/Phase[^/]*}")
    @PublicApiMember
    @Timed
    public void deletePhase(@PathParam("phaseId") String phaseId) {
        // Deletion needs edit rights on the release that owns the phase.
        permissions.checkEdit(Ids.releaseIdFrom(phaseId));
        releaseActorService.deletePhase(phaseId);
    }
}
