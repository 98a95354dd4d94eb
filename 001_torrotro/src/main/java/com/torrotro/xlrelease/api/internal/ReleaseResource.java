/*
 * Serves the JSON REST endpoints under /releases for both templates and releases. They cover
 * search, create, copy, update, start and abort, moving and duplicating phases and tasks, deleting
 * attachments, listing assignable teams, managing schedule triggers and listing tags. Each handler
 * first runs a check through the injected permission checker, or for reads loads the release and
 * checks view access on it. It then passes state changes to the actor service and reads to the
 * release, search, team or trigger services. Results go through the view converters via the
 * private helpers at the end, which pass the task types the authenticated user may access.
 */
package com.torrotro.xlrelease.api.internal;

import com.codahale.metrics.annotation.Timed;
import com.torrotro.deployit.plumbing.id.IdParam;
import com.torrotro.deployit.plumbing.id.IdType;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.api.v1.forms.ReleasesFilters;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.ReleaseTrigger;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.PhaseVersion;
import com.torrotro.xlrelease.repository.ReleaseTriggerRepository;
import com.torrotro.xlrelease.search.ReleaseSearchResult;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.service.ReleaseSearchService;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.service.TaskAccessService;
import com.torrotro.xlrelease.service.TeamService;
import com.torrotro.xlrelease.service.UserInfoResolver;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.views.BulkActionResultView;
import com.torrotro.xlrelease.views.MovementIndexes;
import com.torrotro.xlrelease.views.PhaseFullView;
import com.torrotro.xlrelease.views.ReleaseForm;
import com.torrotro.xlrelease.views.ReleaseFullView;
import com.torrotro.xlrelease.views.ReleasePermissionsView;
import com.torrotro.xlrelease.views.ReleaseSearchView;
import com.torrotro.xlrelease.views.ReleaseTriggerView;
import com.torrotro.xlrelease.views.TaskFullView;
import com.torrotro.xlrelease.views.TemplateFilters;
import com.torrotro.xlrelease.views.converters.PhaseViewConverter;
import com.torrotro.xlrelease.views.converters.ReleaseFormConverter;
import com.torrotro.xlrelease.views.converters.ReleaseTriggerViewConverter;
import com.torrotro.xlrelease.views.converters.ReleaseViewConverter;
import com.torrotro.xlrelease.views.converters.TasksViewConverter;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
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
import javax.ws.rs.core.Response;

import org.jboss.resteasy.spi.BadRequestException;
import org.joda.time.Duration;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import static com.google.common.base.Preconditions.checkArgument;
import static com.torrotro.xlrelease.repository.Ids.ROOT_FOLDER_ID;
import static com.torrotro.xlrelease.repository.Ids.getParentId;
import static com.torrotro.xlrelease.security.XLReleasePermissions.ABORT_RELEASE;
import static com.torrotro.xlrelease.security.XLReleasePermissions.CREATE_RELEASE;
import static com.torrotro.xlrelease.security.XLReleasePermissions.CREATE_RELEASE_FROM_TEMPLATE;
import static com.torrotro.xlrelease.security.XLReleasePermissions.CREATE_TEMPLATE;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_RELEASE;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_RELEASE_TASK;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_TEMPLATE;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_TRIGGERS;
import static com.torrotro.xlrelease.security.XLReleasePermissions.START_RELEASE;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static java.util.Optional.ofNullable;
import static java.util.stream.Collectors.toList;

/**
 * REST resource representing a release in XL Release. Handles both releases and templates.
 */
@Path("/releases")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Controller
public class ReleaseResource {

    /**
     * Only the constructor assigns these collaborators, so a handler keeps no state of its own
     * between requests beyond these shared services.
     */
    private ReleaseTriggerRepository releaseTriggerRepository;
    private ReleaseService releaseService;
    private PermissionChecker permissions;
    private ReleaseSearchService releasesSearch;
    private ReleaseActorService releaseActorService;
    private TaskAccessService taskAccessService;
    private ReleaseViewConverter releaseViewConverter;
    private PhaseViewConverter phaseViewConverter;
    private TasksViewConverter tasksViewConverter;
    private UserInfoResolver userInfoResolver;
    private ReleaseTriggerViewConverter releaseTriggerViewConverter;
    private TeamService teamService;
    private ReleaseFormConverter releaseFormConverter;

    /**
     * Spring injects every collaborator here; the parameter order differs from the field order, so
     * match by name when adding a dependency.
     */
    @Autowired
    public ReleaseResource(ReleaseService releaseService, ReleaseTriggerRepository releaseTriggerRepository,
                           PermissionChecker permissions, ReleaseSearchService releasesSearch,
                           ReleaseActorService releaseActorService, TaskAccessService taskAccessService,
                           UserInfoResolver userInfoResolver, ReleaseViewConverter releaseViewConverter,
                           PhaseViewConverter phaseViewConverter, TasksViewConverter tasksViewConverter,
                           ReleaseTriggerViewConverter releaseTriggerViewConverter, TeamService teamService,
                           ReleaseFormConverter releaseFormConverter) {
        this.releaseService = releaseService;
        this.releaseTriggerRepository = releaseTriggerRepository;
        this.permissions = permissions;
        this.releasesSearch = releasesSearch;
        this.releaseActorService = releaseActorService;
        this.taskAccessService = taskAccessService;
        this.userInfoResolver = userInfoResolver;
        this.releaseViewConverter = releaseViewConverter;
        this.phaseViewConverter = phaseViewConverter;
        this.tasksViewConverter = tasksViewConverter;
        this.releaseTriggerViewConverter = releaseTriggerViewConverter;
        this.teamService = teamService;
        this.releaseFormConverter = releaseFormConverter;
    }

    @POST
    @Timed
    @Path("templates/search")
    public ReleaseSearchView getTemplates(@QueryParam("page") Long page, @QueryParam("numberbypage") Long numberByPage, @QueryParam("depth") Integer depth, TemplateFilters templateFilters) {
        // Templates load one level deep unless the caller asks otherwise, which is shallower than
        // the release search default of two.
        Integer loadDepth = ofNullable(depth).orElse(1);
        // Paging defaults to page 0 with 15 per page, so a request with no query parameters
        // becomes searchTemplates(filters, 0, 15, 1).
        ReleaseSearchResult searchResult = releasesSearch.searchTemplates(templateFilters, page != null ? page : 0L, ofNullable(numberByPage).orElse(15L), loadDepth);
        // Template search always asks for the riskProfile property and no extensions, whatever the
        // caller sends, unlike searchReleases, which passes the caller's lists through.
        return releaseViewConverter.toSearchView(searchResult, taskAccessService.getAllowedTaskTypesForAuthenticatedUser(), singletonList("riskProfile"), loadDepth, emptyList());
    }

    @POST
    @Timed
    @Path("templates")
    public ReleaseFullView createTemplate(ReleaseForm releaseForm) {
        final Release release;

        // A template created inside a folder other than the root needs edit-template rights on
        // that folder. A template at the root, or with no parent at all, needs the global
        // create-template permission instead.
        if ( releaseForm.getParentId() != null && !ROOT_FOLDER_ID.equals(releaseForm.getParentId()) ) {
            permissions.check(XLReleasePermissions.EDIT_TEMPLATE, releaseForm.getParentId());
        } else {
            permissions.check(XLReleasePermissions.CREATE_TEMPLATE);
        }

        // Permissions are checked before these Guava checks, so an unauthorised caller gets a
        // permission failure even when the form is invalid; a failed check throws
        // IllegalArgumentException.
        checkArgument(releaseForm.hasTitle(), "Template title is mandatory");
        checkArgument(releaseForm.hasValidDates(), "Dates are not valid");

        // A form carrying a templateId copies that template, and the parent id is not passed on in
        // that branch. Without one, a fresh template is created under the given parent.
        if (releaseForm.getTemplateId() == null) {
            release = releaseService.createTemplate(releaseFormConverter.toRelease(releaseForm), releaseForm.getParentId());
        } else {
            release = releaseService.copyTemplate(releaseForm.getTemplateId(), releaseFormConverter.toRelease(releaseForm));
        }
        return getReleaseFullView(release);
    }

    @DELETE
    @Timed
    @Path("templates/{templateId:.*Release[^/-]*}")
    public Response deleteTemplate(@PathParam("templateId") @IdParam String templateId) {
        // Mirrors createTemplate: a template in a folder is guarded by edit rights on its parent
        // folder, and one outside folders by the global create permission.
        if (Ids.isInFolder(templateId)) {
            permissions.check(EDIT_TEMPLATE, getParentId(templateId));
        } else {
            permissions.check(CREATE_TEMPLATE);
        }

        releaseActorService.deleteTemplate(templateId);
        // Replies 200 with no body once the actor service has handled the deletion.
        return Response.status(Response.Status.OK).build();
    }

    @PUT
    @Timed
    @Path("templates/{templateId:.*Release[^/-]*}")
    public ReleaseFullView updateTemplate(@PathParam("templateId") @IdParam String templateId, ReleaseForm releaseForm) {
        // Unlike create and delete, this check targets the template id itself rather than its
        // parent folder. The actor service both saves the changes and resumes the template's
        // trigger.
        permissions.check(EDIT_TEMPLATE, templateId);
        return getReleaseFullView(releaseActorService.updateTemplateAndResumeTrigger(templateId, releaseFormConverter.toRelease(releaseForm)));
    }

    @POST
    @Timed
    @Path("search")
    public ReleaseSearchView searchReleases(@QueryParam("page") Long page, @QueryParam("numberbypage") Long numberByPage, @QueryParam("depth") Integer depth, @QueryParam("properties") List<String> properties, @QueryParam("extensions") List<String> extensions, ReleasesFilters releasesFilters) {
        // Releases load with their variables and phases by default, one level deeper than template
        // search.
        final int RELEASE_WITH_VARIABLES_AND_PHASES_DEPTH = 2;
        Integer loadDepth = ofNullable(depth).orElse(RELEASE_WITH_VARIABLES_AND_PHASES_DEPTH);
        // Paging defaults match template search, page 0 and 15 per page; depth 2 applies only when
        // the depth parameter is absent.
        final ReleaseSearchResult searchResult = releasesSearch.search(releasesFilters, page != null ? page : 0L, ofNullable(numberByPage).orElse(15L), loadDepth);
        // Properties and extensions come straight from the query string here, so the caller
        // decides which extras the search view carries.
        return releaseViewConverter.toSearchView(searchResult, taskAccessService.getAllowedTaskTypesForAuthenticatedUser(), properties, loadDepth, extensions);
    }

    @POST
    public ReleaseFullView createRelease(ReleaseForm releaseForm) {
        Release release;
        // This handler has no @Path, so it answers POST /releases itself. Validation runs before
        // the permission check here, the reverse of createTemplate's order.
        checkArgument(releaseForm.hasTitle(), "Release title is mandatory");

        // A bad date range is reported as an explicit BadRequestException, while createTemplate
        // reports the same condition through checkArgument.
        if(!releaseForm.hasValidDates()) {
            throw new BadRequestException("Scheduled start date must be before due date");
        }

        // Creating from a template is authorised against that template; a standalone release needs
        // the global create-release permission.
        if(releaseForm.isFromTemplate()) {
            permissions.checkIsAllowedToCreateReleaseFromTemplate(releaseForm.getTemplateId());
            release =  releaseService.createFromTemplate(releaseForm.getTemplateId(), releaseFormConverter.toRelease(releaseForm));
        } else {
            permissions.check(CREATE_RELEASE);
            release =  releaseService.createWithoutTemplate(releaseFormConverter.toRelease(releaseForm));
        }
        return getReleaseFullView(release);
    }

    /**
     * The negative lookahead rejects any id with "templates" before "Release", so PUT
     * templates/... reaches updateTemplate instead of this method.
     */
    @PUT
    @Timed
    @Path("{releaseId:((?!templates).)*Release[^/-]*}")
    public ReleaseFullView updateRelease(@PathParam("releaseId") @IdParam String releaseId, ReleaseForm releaseForm) {
        permissions.check(EDIT_RELEASE, releaseId);
        // The updated release comes back with riskProfile included, matching what getRelease
        // returns.
        return getReleaseFullViewWithProperties(releaseActorService.updateRelease(releaseId, releaseFormConverter.toRelease(releaseForm)), singletonList("riskProfile"));
    }

    @GET
    @Timed
    @Path("templates/{templateId:.*Release[^/-]*}/duration")
    public Integer getTemplateDuration(@PathParam("templateId") @IdParam String templateId) {
        // Archived items are looked up too, so the duration of an archived template can still be
        // read.
        final Release template = releaseService.findByIdIncludingArchived(templateId);

        // The template check runs before the view permission check; any non-template id is
        // rejected with a bad request.
        if (!template.isTemplate()) {
            throw new BadRequestException("templateId does not belong to a template");
        }
        permissions.checkView(template);
        final Duration duration = releaseService.getDurationOf(template);
        // The Joda duration is truncated to whole seconds; for example, a 90-minute template
        // yields 5400.
        return duration.toStandardSeconds().getSeconds();
    }

    @POST
    @Timed
    @Path("{releaseId:.*Release[^/-]*}/start")
    public ReleaseFullView startRelease(@PathParam("releaseId") @IdParam String releaseId) {
        permissions.check(START_RELEASE, releaseId);
        // The start is recorded against the authenticated user.
        return getReleaseFullView(releaseActorService.startRelease(releaseId, User.AUTHENTICATED_USER));
    }

    @POST
    @Path("start")
    public BulkActionResultView startReleases(List<String> releaseIds) {
        // Only ids the caller may start survive the filter; the others are dropped without being
        // reported.
        List<String> allowedReleaseIds = permissions.filterStartableReleases(releaseIds);
        // With nothing left to start, the empty list is returned directly and the actor service is
        // never called.
        if (allowedReleaseIds.isEmpty()){
            return new BulkActionResultView(allowedReleaseIds);
        }
        // The actor service returns domain ids, which are mapped to view ids. For example, if only
        // a and c of [a, b, c] pass the filter, the response lists the view form of whatever ids
        // the service returns for a and c.
        return new BulkActionResultView(releaseActorService.startReleases(allowedReleaseIds, User.AUTHENTICATED_USER)
                .stream().map(IdType.DOMAIN::convertToViewId).collect(Collectors.toList()));
    }

    @POST
    @Timed
    @Path("{releaseId:.*Release[^/-]*}/abort")
    public ReleaseFullView abortRelease(@PathParam("releaseId") @IdParam String releaseId) {
        permissions.check(ABORT_RELEASE, releaseId);
        return getReleaseFullView(releaseActorService.abortRelease(releaseId));
    }

    @POST
    @Path("abort")
    public BulkActionResultView abortReleases(List<String> releaseIds) {
        // Same flow as startReleases: filter to abortable ids, short-circuit on an empty list,
        // then map the returned domain ids to view ids.
        List<String> allowedReleaseIds = permissions.filterAbortableReleases(releaseIds);
        if (allowedReleaseIds.isEmpty()){
            return new BulkActionResultView(allowedReleaseIds);
        }
        return new BulkActionResultView(releaseActorService.abortReleases(allowedReleaseIds)
                .stream().map(IdType.DOMAIN::convertToViewId).collect(Collectors.toList()));
    }

    @GET
    @Timed
    @Path("{releaseId:.*Release[^/-]*}")
    public ReleaseFullView getRelease(@PathParam("releaseId") @IdParam String releaseId) {
        // Archived releases are readable here, and view permission is checked on the loaded object
        // rather than on the id.
        Release release = releaseService.findByIdIncludingArchived(releaseId);
        permissions.checkView(release);
        return getReleaseFullViewWithProperties(release, singletonList("riskProfile"));
    }

    @POST
    @Timed
    @Path("{releaseId:.*Release[^/-]*}/phases/move")
    public PhaseFullView movePhase(@PathParam("releaseId") @IdParam String releaseId, MovementIndexes movementIndexes) {
        // Moving phases or tasks needs only generic edit access on the release, not a specific
        // permission such as EDIT_RELEASE.
        permissions.checkEdit(releaseId);
        return getPhaseFullView(releaseActorService.movePhase(releaseId, movementIndexes));
    }

    @POST
    @Timed
    @Path("{releaseId:.*Release[^/-]*}/tasks/move")
    public TaskFullView moveTask(@PathParam("releaseId") @IdParam String releaseId, MovementIndexes movementIndexes) {
        permissions.checkEdit(releaseId);
        return getTaskFullView(releaseActorService.moveTask(releaseId, movementIndexes));
    }

    @POST
    @Timed
    @Path("{releaseId:.*Release[^/-]*}/phases/add")
    public PhaseFullView addPhase(@PathParam("releaseId") @IdParam String releaseId) {
        // The new phase is returned as its own view rather than the whole release, so clients must
        // merge it into the release they already hold.
        permissions.checkEdit(releaseId);
        return getPhaseFullView(releaseActorService.addPhase(releaseId));
    }

    @PUT
    @Timed
    @Path("{releaseId:.*Release[^/-]*}/tasks/duplicate/{taskId:.*Task[^/-]*}")
    public TaskFullView duplicateTask(@PathParam("releaseId") @IdParam String releaseId, @PathParam("taskId") @IdParam String originTaskId) {
        // Duplicating a task or a phase returns only the new copy made by the actor service.
        permissions.checkEdit(releaseId);
        return getTaskFullView(releaseActorService.duplicateTask(releaseId, originTaskId));
    }

    @PUT
    @Timed
    @Path("{releaseId:.*Release[^/-]*}/phases/duplicate/{phaseId:.*Phase[^/-]*}")
    public PhaseFullView duplicatePhase(@PathParam("releaseId") @IdParam String releaseId, @PathParam("phaseId") @IdParam String originPhaseId) {
        permissions.checkEdit(releaseId);
        return getPhaseFullView(releaseActorService.duplicatePhase(releaseId, originPhaseId));
    }

    @GET
    @Timed
    @Path("{releaseId:.*Release[^/-]*}/permissions")
    public ReleasePermissionsView getPermissions(@PathParam("releaseId") @IdParam String releaseId) {
        // Edit-security access is checked on the id before the release is loaded.
        permissions.checkEditSecurity(releaseId);
        Release release = releaseService.findByIdIncludingArchived(releaseId);

        // From this line on, the local list named permissions hides the permission-checker field
        // for the rest of the method. Which list applies depends on whether the loaded item is a
        // template.
        List<String> permissions = release.isTemplate() ? XLReleasePermissions.getTemplatePermissions() : XLReleasePermissions.getReleasePermissions();
        return new ReleasePermissionsView(permissions, release, userInfoResolver);
    }

    @POST
    @Timed
    @Path("{releaseId:.*Release[^/-]*}/restartPhases")
    public ReleaseFullView restartPhases(@PathParam("releaseId") @IdParam String releaseId, @QueryParam("fromPhaseId") @IdParam String phaseId, @QueryParam("fromTaskId") @IdParam String taskId, @QueryParam("phaseVersion") PhaseVersion phaseVersion) {
        // Restarting needs EDIT_RELEASE. The phase, task and phase version come from query
        // parameters and are handed unchanged to the actor service.
        permissions.check(EDIT_RELEASE, releaseId);
        return getReleaseFullView(releaseActorService.restartPhase(releaseId, phaseId, taskId, phaseVersion));
    }

    @POST
    @Timed
    @Path("{releaseId:.*Release[^/-]*}/resume")
    public ReleaseFullView resume(@PathParam("releaseId") @IdParam String releaseId) {
        permissions.check(EDIT_RELEASE, releaseId);
        return getReleaseFullView(releaseActorService.resume(releaseId));
    }

    @DELETE
    @Timed
    @Path("{releaseId:.*Release[^/-]*}/attachments/{attachmentId:.*Attachment[^/-]*}")
    public void deleteAttachment(@PathParam("releaseId") @IdParam String releaseId, @PathParam("attachmentId") @IdParam String attachmentId) {
        // A void handler makes JAX-RS answer 204 No Content once the attachment is deleted.
        permissions.check(EDIT_RELEASE, releaseId);
        releaseActorService.deleteAttachment(releaseId, attachmentId);
    }

    @DELETE
    @Timed
    @Path("{releaseId:.*Release[^/-]*}/{taskId:.*Task[^/-]*}/attachments/{attachmentId:.*Attachment[^/-]*}")
    public void deleteAttachmentFromTask(@PathParam("releaseId") @IdParam String releaseId, @PathParam("taskId") @IdParam String taskId, @PathParam("attachmentId") @IdParam String attachmentId) {
        // Task attachments need the EDIT_RELEASE_TASK permission, and it is checked on the release
        // id, not on the task id.
        permissions.check(EDIT_RELEASE_TASK, releaseId);
        releaseActorService.deleteAttachmentFromTask(releaseId, taskId, attachmentId);
    }

    @GET
    @Timed
    @Path("{releaseId:.*Release[^/-]*}/teams/assignable")
    public Collection<Team> getAssignableTeams(@PathParam("releaseId") @IdParam String releaseId) {
        permissions.checkEditOrReassignTask(releaseId);
        // Effective teams include those inherited from enclosing folders as well as the release's
        // own teams.
        List<Team> teamsIncludingInherited = teamService.getEffectiveTeams(releaseId);

        // Removes only a team whose name equals "Template Owner" exactly; the comparison is
        // case-sensitive.
        final Predicate<Team> withoutTemplateOwner = team -> !team.getTeamName().equals("Template Owner");

        return teamsIncludingInherited.stream()
            .filter(withoutTemplateOwner).collect(Collectors.toList());
    }

    @POST
    @Timed
    @Path("{templateId:.*Release[^/-]*}/triggers")
    public void addTrigger(@PathParam("templateId") @IdParam String templateId, ReleaseTriggerView releaseTriggerView) {
        // The template is loaded including archived ones, so the archived check further down can
        // produce its own clear message.
        Release release = releaseService.findByIdIncludingArchived(templateId);

        checkArgument(release.isTemplate(), "Triggers can only be added to templates");
        // Adding a trigger needs both the right to create releases from this template and the
        // right to edit its triggers.
        permissions.check(CREATE_RELEASE_FROM_TEMPLATE, release);
        permissions.check(EDIT_TRIGGERS, release);

        // Periodicity is validated before the archived check; either failure throws
        // IllegalArgumentException.
        checkArgument(releaseTriggerView.hasValidPeriodicity(), "Interval value is not valid for the selected type");
        checkArgument(!release.isArchived(), "Cannot add a trigger to an archived release");

        // The view is converted to a domain trigger only after every check has passed, and the
        // actor service then attaches it to the template.
        ReleaseTrigger releaseTrigger = releaseTriggerViewConverter.fromView(releaseTriggerView);

        releaseActorService.addTrigger(templateId, releaseTrigger);
    }

    @GET
    @Timed
    @Path("{templateId:.*Release[^/-]*}/triggers")
    public List<ReleaseTriggerView> getTriggers(@PathParam("templateId") @IdParam String templateId) {
        // Unlike addTrigger, this uses findById rather than the archived-inclusive lookup, and it
        // does not check that the id belongs to a template.
        Release template = releaseService.findById(templateId);
        permissions.check(EDIT_TRIGGERS, template);

        // Each trigger on the template is converted to its own view, keeping the order the
        // template returns them in.
        return template.getReleaseTriggers().stream().map(releaseTriggerViewConverter::toView).collect(toList());
    }

    @GET
    @Timed
    @Path("{templateId:.*Release[^/-]*}/triggers/{triggerId:.*Trigger[^/-]*}")
    public ReleaseTriggerView getTrigger(@PathParam("templateId") @IdParam String templateId, @PathParam("triggerId") @IdParam String triggerId) {
        // The trigger is found by its own id, and permission is checked against the template the
        // trigger itself belongs to, not against the id in the path.
        ReleaseTrigger releaseTrigger = releaseTriggerRepository.find(triggerId);
        permissions.check(EDIT_TRIGGERS, releaseTrigger.getTemplate());

        return releaseTriggerViewConverter.toView(releaseTrigger);
    }

    @DELETE
    @Timed
    @Path("{templateId:.*Release[^/-]*}/triggers/{triggerId:.*Trigger[^/-]*}")
    public void removeTrigger(@PathParam("templateId") @IdParam String templateId, @PathParam("triggerId") @IdParam String triggerId) {
        // Removing a trigger checks edit-triggers rights against the template id in the path,
        // without loading the release first.
        permissions.check(EDIT_TRIGGERS, templateId);

        releaseActorService.deleteTrigger(templateId, triggerId);
    }

    @PUT
    @Timed
    @Path("{templateId:.*Release[^/-]*}/triggers/{triggerId:.*Trigger[^/-]*}")
    public void updateTrigger(@PathParam("templateId") @IdParam String templateId, @PathParam("triggerId") @IdParam String triggerId, ReleaseTriggerView releaseTriggerView) {
        // Permission is checked before the periodicity validation, so an unauthorised caller never
        // sees validation errors.
        permissions.check(EDIT_TRIGGERS, templateId);

        checkArgument(releaseTriggerView.hasValidPeriodicity(), "Interval value is not valid for the selected type");
        ReleaseTrigger releaseTrigger = releaseTriggerViewConverter.fromView(releaseTriggerView);

        releaseActorService.updateTrigger(templateId, releaseTrigger);
    }

    @GET
    @Path("tags")
    public Set<String> getAllTags() {
        // Both tag endpoints pass the same fixed value, 500, to the service; keep them in step if
        // it changes.
        return releaseService.getAllTags(500);
    }

    @GET
    @Path("tags/archived")
    public Set<String> getAllArchivedTags() {
        return releaseService.getAllArchivedTags(500);
    }

    //UTILS

    private ReleaseFullView getReleaseFullView(Release release) {
        // Produces the full view without extra properties; used by most handlers that return a
        // release.
        return this.getReleaseFullViewWithProperties(release, emptyList());
    }

    private ReleaseFullView getReleaseFullViewWithProperties(Release release, List<String> properties) {
        // Every full release view carries the user's allowed task types and the single-entry list
        // holding "progress". It is given Integer.MAX_VALUE as the last argument, where the search
        // endpoints pass their load depth.
        return releaseViewConverter.toFullView(
            release,
            taskAccessService.getAllowedTaskTypesForAuthenticatedUser(),
            properties,
            singletonList("progress"),
            Integer.MAX_VALUE);
    }

    private PhaseFullView getPhaseFullView(Phase phase) {
        // Phase views, like task views below, are built with the task types the authenticated user
        // may access.
        return phaseViewConverter.toFullView(phase, taskAccessService.getAllowedTaskTypesForAuthenticatedUser());
    }

    private TaskFullView getTaskFullView(Task task) {
        return tasksViewConverter.toFullView(task, taskAccessService.getAllowedTaskTypesForAuthenticatedUser());
    }
}
