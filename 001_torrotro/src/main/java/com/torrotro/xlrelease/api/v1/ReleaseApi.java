/*
 * Serves release operations both as a JSON REST resource under /api/v1/releases and as plain Java
 * methods. Most endpoints check a permission through PermissionChecker and then hand off: lookups
 * go to ReleaseService or ReleaseSearchService, and state changes go to ReleaseActorService.
 * Variables are handled by VariableComponent, teams by TeamFacade and attachments by
 * AttachmentService. Overloads without HTTP annotations take domain objects, pull their ids out
 * and call the annotated methods, so both routes share one set of checks. When start, resume or
 * restart hit an IllegalStateException, it is logged and rethrown as IncorrectArgumentException.
 */
package com.torrotro.xlrelease.api.v1;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.rest.resteasy.Workdir;
import com.torrotro.deployit.core.rest.resteasy.WorkdirHolder;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.repository.WorkDirContext;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.xlplatform.documentation.PublicApi;
import com.torrotro.xlplatform.documentation.PublicApiMember;
import com.torrotro.xlplatform.documentation.ShowOnlyPublicApiMembers;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.api.ApiService;
import com.torrotro.xlrelease.api.utils.ResponseHelper;
import com.torrotro.xlrelease.api.v1.forms.ReleaseOrderMode;
import com.torrotro.xlrelease.api.v1.forms.ReleasesFilters;
import com.torrotro.xlrelease.api.v1.forms.VariableOrValue;
import com.torrotro.xlrelease.api.v1.views.TeamView;
import com.torrotro.xlrelease.domain.Attachment;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.PhaseVersion;
import com.torrotro.xlrelease.rest.AllCILevels;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.service.AttachmentService;
import com.torrotro.xlrelease.service.ReleaseSearchService;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.user.User;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.deployit.checks.Checks.checkNotNull;

@Path("/api/v1/releases")
@Consumes(value = MediaType.APPLICATION_JSON)
@Produces(value = MediaType.APPLICATION_JSON)
@AllCILevels
@Controller
@PublicApi
@ShowOnlyPublicApiMembers
public class ReleaseApi implements ApiService {
    /**
     * Used only by start, resume and restartPhases, to log an IllegalStateException before it is
     * turned into an IncorrectArgumentException.
     */
    private static final Logger logger = LoggerFactory.getLogger(ReleaseApi.class);

    /**
     * Returned by serviceName().
     */
    public static final String SERVICE_NAME = "releaseApi";

    private PermissionChecker permissions;

    private ReleaseService releaseService;

    private ReleaseSearchService releaseSearchService;

    private ReleaseActorService releaseActorService;

    private VariableComponent variableComponent;

    private TeamFacade teamFacade;

    private AttachmentService attachmentService;

    /**
     * Spring constructor injection; the fields are assigned only here.
     */
    @Autowired
    public ReleaseApi(PermissionChecker permissions, ReleaseService releaseService, ReleaseSearchService releaseSearchService,
                      VariableComponent variableComponent, ReleaseActorService releaseActorService, TeamFacade teamFacade,
                      AttachmentService attachmentService) {
        this.permissions = permissions;
        this.releaseService = releaseService;
        this.releaseSearchService = releaseSearchService;
        this.releaseActorService = releaseActorService;
        this.variableComponent = variableComponent;
        this.teamFacade = teamFacade;
        this.attachmentService = attachmentService;
    }

    @Override
    public String serviceName() {
        return SERVICE_NAME;
    }

    /**
     * The path pattern needs "/Attachment" with no later slash, so
     * "Applications/Release1/Attachment2" matches. The work directory is taken from WorkDirContext
     * while the request is handled, and deleted only after the body has been copied.
     */
    @GET
    @Workdir(prefix = "download")
    @Path(value = "attachments/{attachmentId:.*/Attachment[^/]*}")
    @Produces(value = MediaType.APPLICATION_OCTET_STREAM)
    @Timed
    public Response downloadAttachment(@PathParam("attachmentId") String attachmentId) {
        // The view check runs on the release id derived from the attachment id, before the
        // attachment is loaded.
        permissions.checkView(Ids.releaseIdFrom(attachmentId));
        Attachment attachment = attachmentService.findByIdIncludingArchived(attachmentId);

        final WorkDir workDir = WorkDirContext.get();
        // The lambda runs when the response body is written, after this method has returned, so
        // the work directory is deleted in the lambda's finally and not here.
        StreamingOutput out = outputStream -> {
            try (InputStream inputStream = attachment.getFile().getInputStream()) {
                ByteStreams.copy(inputStream, outputStream);
            } finally {
                workDir.delete();
            }
        };
        // The stored file's name becomes the download name passed to ResponseHelper.streamFile.
        String fileName = attachment.getFile().getName();
        return ResponseHelper.streamFile(fileName, out, attachment.getContentType());
    }

    /**
     * Java counterpart of downloadAttachment; with no request-level work directory setup, it
     * creates one itself.
     */
    @PublicApiMember
    @Timed
    public byte[] getAttachment(String attachmentId) throws IOException {
        permissions.checkView(Ids.releaseIdFrom(attachmentId));
        // Must come before WorkDirContext.get(), which returns the directory set up here.
        WorkdirHolder.initWorkdir("download");
        final WorkDir workDir = WorkDirContext.get();
        // The whole attachment is read into memory, so its size is bounded only by the heap; the
        // work directory is deleted whether or not the lookup and reading succeed.
        try (InputStream inputStream = attachmentService.findByIdIncludingArchived(attachmentId).getFile().getInputStream()) {
            return ByteStreams.toByteArray(inputStream);
        } finally {
            workDir.delete();
        }
    }

    /**
     * Page and size come from query parameters (defaults 0 and 100). Depth defaults to 1 here,
     * unlike the no-argument overload.
     */
    @GET
    @Path(value = "/")
    @PublicApiMember
    @Timed
    public List<Release> getReleases(
            @DefaultValue("0") @QueryParam("page") Long page,
            @DefaultValue("100") @QueryParam("resultsPerPage") Long resultsPerPage,
            @DefaultValue("1") @QueryParam("depth") Integer depth) {

        // Caps page size, so resultsPerPage=150 is rejected. Neither a lower bound nor the page
        // value is checked here.
        checkArgument(resultsPerPage <= 100, "Number of results per page cannot be more than 100");

        // Limits results to planned and active releases, ordered by start date.
        ReleasesFilters filters = new ReleasesFilters();
        filters.setPlanned(true);
        filters.setActive(true);
        filters.setOrderBy(ReleaseOrderMode.start_date);

        // Only the release list of the search result is returned.
        return releaseSearchService.search(filters, page, resultsPerPage, depth).getReleases();
    }

    @PublicApiMember
    @Timed
    public List<Release> getReleases() {
        // First page of at most 100 releases, with depth Integer.MAX_VALUE instead of the HTTP
        // default of 1.
        return getReleases(0L,100L, Integer.MAX_VALUE);
    }

    /**
     * The lookahead stops a match wherever "archived" begins, so ids containing "archived" before
     * "Release" fall to getArchivedRelease. An id also needs no slash after its last "Release":
     * "Applications/Release1" matches, while "Applications/Release1/Variable2" goes to the
     * variable endpoints.
     */
    @GET
    @Path(value = "/{releaseId:((?!archived).)*Release[^/]*}")
    @PublicApiMember
    @Timed
    public Release getRelease(@PathParam("releaseId") String releaseId) {
        // The release is loaded first, and the view check is made on the loaded object.
        Release release = releaseService.findById(releaseId);
        permissions.checkView(release);
        return release;
    }

    @GET
    @Path(value = "/archived/{releaseId:.*Release[^/]*}")
    @PublicApiMember
    @Timed
    public Release getArchivedRelease(@PathParam("releaseId") String releaseId) {
        // Same as getRelease, but the lookup goes to the archive.
        Release release = releaseService.findByIdInArchive(releaseId);
        permissions.checkView(release);
        return release;
    }

    @GET
    @Path(value = "/{releaseId:.*Release[^/]*}/active-tasks")
    @PublicApiMember
    @Timed
    public List<Task> getActiveTasks(@PathParam("releaseId") String releaseId) {
        // The whole release is loaded and view-checked before its active tasks are returned.
        Release release = releaseService.findById(releaseId);
        permissions.checkView(release);
        return release.getActiveTasks();
    }

    @POST
    @Path(value = "/{releaseId:.*Release[^/]*}/start")
    @PublicApiMember
    @Timed
    public Release start(@PathParam("releaseId") String releaseId) {
        // The START_RELEASE check comes before the template check.
        permissions.check(XLReleasePermissions.START_RELEASE, releaseId);
        // Starting a template is rejected as a bad argument.
        checkArgument(!releaseService.isTemplate(releaseId), String.format("Could not start %s because it is a template.", releaseId));
        // An IllegalStateException from the actor service is logged and rethrown as
        // IncorrectArgumentException, so the caller sees an argument error.
        try {
            return releaseActorService.startRelease(releaseId, User.AUTHENTICATED_USER);
        } catch (IllegalStateException e) {
            logger.error("Could not start release " + releaseId, e);
            throw new Checks.IncorrectArgumentException(e.getMessage());
        }
    }

    /**
     * Not part of the public API. The path id, not the body's id, selects the release that is
     * updated.
     */
    @PUT
    @Path(value = "/{releaseId:.*Release[^/]*}")
    @Timed
    public Release updateRelease(@PathParam("releaseId") String releaseId, final Release release) {
        // Edit permission is checked on the path id before the update is sent to the actor
        // service.
        permissions.checkEdit(releaseId);
        return releaseActorService.updateRelease(releaseId, release);
    }

    @PublicApiMember
    @Timed
    public Release updateRelease(Release release) {
        // Uses the id carried by the release itself.
        return updateRelease(release.getId(), release);
    }

    @DELETE
    @Path(value = "/{releaseId:.*Release[^/]*}")
    @PublicApiMember
    @Timed
    public void delete(@PathParam("releaseId") String releaseId) {
        // Needs the global ADMIN permission, not a release-level one.
        permissions.check(PlatformPermissions.ADMIN);

        releaseActorService.deleteRelease(releaseId);
    }

    @POST
    @Path(value = "/{releaseId:.*Release[^/]*}/abort")
    @PublicApiMember
    @Timed
    public Release abort(@PathParam("releaseId") String releaseId) {
        // ABORT_RELEASE is checked for this release before the abort is sent.
        permissions.check(XLReleasePermissions.ABORT_RELEASE, releaseId);
        return releaseActorService.abortRelease(releaseId);
    }

    @GET
    @Path(value = "/byTitle")
    @PublicApiMember
    @Timed
    public List<Release> searchReleasesByTitle(@QueryParam("releaseTitle") String releaseTitle) {
        // Rejects a null or empty title.
        checkArgument(!Strings.isNullOrEmpty(releaseTitle),
                "Query parameter releaseTitle must be provided");
        // Starts at 0 with Integer.MAX_VALUE for size and depth, so all matches come back in one
        // list.
        return releaseSearchService.searchReleasesByTitle(releaseTitle, 0L, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    @GET
    @Path(value = "/{releaseId:.*Release[^/]*}/variables")
    @PublicApiMember
    @Timed
    public List<Variable> getVariables(@PathParam("releaseId") String releaseId) {
        // Variable operations go straight to VariableComponent.
        return variableComponent.getVariables(releaseId);
    }

    /**
     * Variable ids end in "/Variable" plus non-slash characters, e.g.
     * "Applications/Release1/Variable2".
     */
    @GET
    @Path(value = "/{variableId:.*/Variable[^/]*}")
    @PublicApiMember
    @Timed
    public Variable getVariable(@PathParam("variableId") String variableId) {
        return variableComponent.getVariable(variableId);
    }

    @GET
    @Path(value = "/{variableId:.*/Variable[^/]*}/possibleValues")
    @PublicApiMember
    @Timed
    public Collection<Object> getVariablePossibleValues(@PathParam("variableId") String variableId) {
        // Returns the possible values VariableComponent reports for the variable.
        return variableComponent.getVariablePossibleValues(variableId);
    }

    @GET
    @Path(value = "/{variableId:.*/Variable[^/]*}/used")
    @PublicApiMember
    @Timed
    public Boolean isVariableUsed(@PathParam("variableId") String variableId) {
        // Reports whether VariableComponent finds the variable in use.
        return variableComponent.isVariableUsed(variableId);
    }

    @POST
    @Path(value = "/{variableId:.*/Variable[^/]*}/replace")
    @PublicApiMember
    @Timed
    public void replaceVariable(@PathParam("variableId") String variableId, VariableOrValue variableOrValue) {
        // The body holds either a variable or a value to put in place of the given variable.
        variableComponent.replaceVariable(variableId, variableOrValue);
    }

    @DELETE
    @Path(value = "/{variableId:.*/Variable[^/]*}")
    @PublicApiMember
    @Timed
    public void deleteVariable(@PathParam("variableId") String variableId) {
        variableComponent.deleteVariable(variableId);
    }

    /**
     * The lazy ".*?" pattern accepts any prefix before "/variables". The request body uses the
     * forms Variable type, while the result is the domain Variable.
     */
    @POST
    @Path(value = "/{releaseId:.*?}/variables")
    @PublicApiMember
    @Timed
    public Variable createVariable(@PathParam("releaseId") String releaseId, com.torrotro.xlrelease.api.v1.forms.Variable variable) {
        return variableComponent.createVariable(releaseId, variable);
    }

    @PUT
    @Path(value = "/{releaseId:.*?}/variables")
    @PublicApiMember
    @Timed
    public List<Variable> updateVariables(@PathParam("releaseId") String releaseId, List<Variable> variables) {
        // Replaces the release's variables with the given list and returns VariableComponent's
        // result.
        return variableComponent.updateVariables(releaseId, variables);
    }

    /**
     * Not part of the public API; the path id decides which variable is updated.
     */
    @PUT
    @Path(value = "/{variableId:.*/Variable[^/]*}")
    @Timed
    public Variable updateVariable(@PathParam("variableId") String variableId, com.torrotro.xlrelease.domain.variables.Variable variable) {
        return variableComponent.updateVariable(variableId, variable);
    }

    @PublicApiMember
    @Timed
    public com.torrotro.xlrelease.domain.variables.Variable updateVariable(com.torrotro.xlrelease.domain.variables.Variable variable) {
        // Uses the id carried by the variable itself.
        return variableComponent.updateVariable(variable.getId(), variable);
    }

    @GET
    @Path(value = "/permissions")
    @PublicApiMember
    @Timed
    public List<String> getPermissions() {
        // A static list that does not depend on any release.
        return XLReleasePermissions.getReleasePermissions();
    }

    @GET
    @Path(value = "/{releaseId:.*Release[^/]*}/teams")
    @PublicApiMember
    @Timed
    public List<TeamView> getTeams(@PathParam("releaseId") String releaseId) {
        // Team reads go to TeamFacade.
        return this.teamFacade.getTeams(releaseId);
    }

    @POST
    @Path(value = "/{releaseId:.*Release[^/]*}/teams")
    @PublicApiMember
    @Timed
    public List<TeamView> setTeams(@PathParam("releaseId") String releaseId, List<TeamView> teams) {
        // Returns the team list that TeamFacade reports after setting.
        return this.teamFacade.setTeams(releaseId, teams);
    }

    @POST
    @Path(value = "/{releaseId:.*Release[^/]*}/resume")
    @PublicApiMember
    @Timed
    public Release resume(@PathParam("releaseId") String releaseId) {
        // Resuming needs only edit permission on the release.
        permissions.checkEdit(releaseId);
        try {
            return releaseActorService.resume(releaseId);
        } catch (IllegalStateException e) {
            logger.error("Could not resume release " + releaseId, e);
            throw new Checks.IncorrectArgumentException(e.getMessage());
        }
    }

    /**
     * phaseVersion is bound from a query string into PhaseVersion. An absent "resume" binds to
     * false, because the parameter is a primitive boolean.
     */
    @POST
    @Path(value = "/{releaseId:.*Release[^/]*}/restart")
    @Timed
    public Release restartPhases(@PathParam("releaseId") String releaseId, @QueryParam("fromPhaseId") String phaseId, @QueryParam("fromTaskId") String taskId, @QueryParam("phaseVersion") PhaseVersion phaseVersion, @QueryParam("resume") boolean resumeRelease) {
        // The arguments are validated before the permission check, so a missing parameter is
        // reported even to a caller without edit rights.
        checkNotNull(releaseId, "releaseId");
        checkNotNull(phaseId, "fromPhaseId");
        checkNotNull(taskId, "fromTaskId");
        checkNotNull(phaseVersion, "phaseVersion");

        permissions.checkEdit(releaseId);
        // An IllegalStateException is mapped in the same way as in start and resume.
        try {
            return releaseActorService.restartPhase(releaseId, phaseId, taskId, phaseVersion, resumeRelease);
        } catch (IllegalStateException e) {
            logger.error("Could not restart phases of release " + releaseId, e);
            throw new Checks.IncorrectArgumentException(e.getMessage());
        }
    }

    @PublicApiMember
    @Timed
    public Release restartPhase(Release release) {
        // Restarts without resuming the release.
        return restartPhase(release, false);
    }

    @PublicApiMember
    public Release restartPhase(Release release, boolean resumeRelease) {
        checkNotNull(release, "given release");
        // Both checks guard getTask(0) below. A release with no current phase, or whose current
        // phase has no tasks, is rejected before any index is read.
        checkArgument(release.hasCurrentPhase(), "Release '%s' must have a current phase in order to restart phases", release.getTitle());
        checkArgument(!release.getCurrentPhase().getTasks().isEmpty(), "The given release does not have any task");
        // Restarts from the first task of the current phase with PhaseVersion.ALL, through the
        // five-argument overload.
        return restartPhase(release, release.getCurrentPhase(), release.getCurrentPhase().getTask(0), PhaseVersion.ALL, resumeRelease);
    }

    @PublicApiMember
    @Timed
    public Release restartPhase(Release release, Phase phase) {
        // Defaults to PhaseVersion.ALL.
        return restartPhase(release, phase, PhaseVersion.ALL);
    }

    @PublicApiMember
    public Release restartPhase(Release release, Phase phase, PhaseVersion phaseVersion) {
        checkNotNull(release, "given release");
        checkNotNull(phase, "given phase");
        // Guards getTask(0): a phase with no tasks is rejected.
        checkArgument(!phase.getTasks().isEmpty(), "The release with given phase does not have any task");
        // Restarts from the phase's first task and never resumes the release.
        return restartPhases(release.getId(), phase.getId(), phase.getTask(0).getId(), phaseVersion, false);
    }

    @PublicApiMember
    @Timed
    public Release restartPhase(Release release, Phase phase, Task task) {
        // Defaults to PhaseVersion.ALL; like the four-argument overload, it does not resume.
        return restartPhase(release, phase, task, PhaseVersion.ALL);
    }

    @PublicApiMember
    public Release restartPhase(Release release, Phase phase, Task task, PhaseVersion phaseVersion) {
        checkNotNull(release, "given release");
        checkNotNull(phase, "given phase");
        checkNotNull(task, "given task");
        // resumeRelease is fixed to false.
        return restartPhases(release.getId(), phase.getId(), task.getId(), phaseVersion,false);
    }

    @PublicApiMember
    public Release restartPhase(Release release, Phase phase, Task task, PhaseVersion phaseVersion, boolean resumeRelease) {
        checkNotNull(release, "given release");
        checkNotNull(phase, "given phase");
        checkNotNull(task, "given task");
        // Passes resumeRelease through unchanged.
        return restartPhases(release.getId(), phase.getId(), task.getId(), phaseVersion,resumeRelease);
    }
}
