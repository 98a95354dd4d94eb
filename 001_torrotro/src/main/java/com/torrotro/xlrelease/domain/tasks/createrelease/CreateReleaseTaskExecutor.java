/*
 * Runs a create-release task in the background. It validates the task, checks that the script user
 * may create from the template, and creates a sub-release from that template. It then writes the
 * new release id into a release variable and, when asked, starts the sub-release. The sub-release
 * takes the template variables that are still shown on release start, the task's title and tags,
 * the parent's script user and the shared root release id. Creation is refused once the root
 * already has its maximum number of concurrent releases. Each stage adds a system comment and
 * publishes an event. Any exception fails the task with its message, and success completes it
 * asynchronously.
 */
package com.torrotro.xlrelease.domain.tasks.createrelease;

import com.google.common.base.Preconditions;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plumbing.id.IdType;
import com.torrotro.deployit.plumbing.scheduler.Scheduler;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.builder.ReleaseBuilder;
import com.torrotro.xlrelease.domain.CreateReleaseTask;
import com.torrotro.xlrelease.domain.FailureReasons;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.events.CreatedFromCreateReleaseTask;
import com.torrotro.xlrelease.domain.events.ReleaseCreatedEvent;
import com.torrotro.xlrelease.domain.events.ReleaseStartedFromCreateReleaseTaskEvent;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.domain.tasks.TaskExecutor;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.security.authentication.AuthenticationService;
import com.torrotro.xlrelease.service.CiIdService;
import com.torrotro.xlrelease.service.CommentService;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.variable.VariableHelper;
import com.torrotro.xlrelease.variable.VariablePersistenceHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class CreateReleaseTaskExecutor implements TaskExecutor<CreateReleaseTask> {

    private static final Logger logger = LoggerFactory.getLogger(CreateReleaseTaskExecutor.class);

    private Scheduler scheduler;
    private ReleaseActorService releaseActorService;
    private ReleaseService releaseService;
    private CiIdService ciIdService;
    private CommentService commentService;
    private PermissionChecker permissionChecker;
    private AuthenticationService authenticationService;
    private XLReleaseEventBus eventBus;

    @Autowired
    public CreateReleaseTaskExecutor(Scheduler scheduler,
                                     ReleaseActorService releaseActorService,
                                     ReleaseService releaseService,
                                     CiIdService ciIdService,
                                     CommentService commentService,
                                     PermissionChecker permissionChecker,
                                     AuthenticationService authenticationService,
                                     XLReleaseEventBus eventBus) {
        this.scheduler = scheduler;
        this.releaseActorService = releaseActorService;
        this.releaseService = releaseService;
        this.ciIdService = ciIdService;
        this.commentService = commentService;
        this.permissionChecker = permissionChecker;
        this.authenticationService = authenticationService;
        this.eventBus = eventBus;
    }

    @Override
    public Class<CreateReleaseTask> getTaskClass() {
        return CreateReleaseTask.class;
    }

    @Override
    public void execute(final CreateReleaseTask task) {
        // Work is handed to the scheduler, so execute returns at once. The outcome reaches the
        // task only through the async fail or complete calls in startTask.
        scheduler.execute(() -> startTask(task));
    }

    /**
     * Order matters. The variable receives the new id before the optional start, but the task
     * field gets it only after a successful start. A release that cannot be started therefore
     * leaves the task failed, with the variable already set and createdReleaseId not yet written.
     */
    protected void startTask(final CreateReleaseTask task) {
        try {
            validateRequiredProperties(task);

            // Creation is checked against the template id, not against any release.
            checkPermissions(task, task.getTemplateId(), XLReleasePermissions.CREATE_RELEASE_FROM_TEMPLATE);

            Release subRelease = createRelease(task);

            saveCreatedReleaseIdIntoVariable(task, subRelease);

            if (task.getStartRelease()) {
                // Starting needs its own permission, checked against the newly created release's
                // id.
                checkPermissions(task, subRelease.getId(), XLReleasePermissions.START_RELEASE);
                boolean hasBeenStarted = startRelease(task, subRelease);
                // A start that returns a release in a not-started status fails the task without
                // throwing. The created release is not removed.
                if (!hasBeenStarted) {
                    failTask(task, String.format("Release '%s' could not be started", subRelease.getTitle()));
                    return;
                }
            }

            saveCreatedReleaseIdIntoTask(task, subRelease);

            completeTask(task);
        } catch (Exception ex) {
            logger.error(String.format("Exception occurred while creating a release. Reason: %s.", ex.getMessage()), ex);
            failTask(task, ex.getMessage());
        }
    }

    private void validateRequiredProperties(final CreateReleaseTask task) {
        // Spring's StringUtils.isEmpty counts only null and "" as empty, so a whitespace-only
        // title or template id passes.
        Preconditions.checkArgument(!StringUtils.isEmpty(task.getNewReleaseTitle()), "Title of the release to be created cannot be empty.");
        Preconditions.checkArgument(!StringUtils.isEmpty(task.getTemplateId()), "Template that will be used to create a release must be specified.");
    }

    private void checkPermissions(final CreateReleaseTask task, String releaseId, Permission requiredPermission) {
        try {
            // The check runs as the script user. The finally block logs out even when check
            // throws, so the login never outlives one check.
            authenticationService.loginScriptUser(task);
            permissionChecker.check(requiredPermission, releaseId);
        } finally {
            authenticationService.logoutScriptUser();
        }
    }

    private Release createRelease(final CreateReleaseTask task) {
        Release subReleaseTemplate = releaseService.findById(task.getTemplateId());

        Release releaseMetadata = getSubReleaseParamsFromTask(task, subReleaseTemplate);

        // The root is the parent's own root when it has one, else the parent itself. For example,
        // a parent R1 with no root gives root R1, and a release later created from that child also
        // gets root R1.
        String rootReleaseId = Optional.ofNullable(task.getRelease().getRootReleaseId()).orElse(task.getRelease().getId());

        try {
            throwIfMaxConcurrencyReached(releaseService.findByIdIncludingArchived(rootReleaseId));
        } catch (NotFoundException ex) {
            logger.debug(String.format("Root release not found. Missing release max concurrency check. Reason: %s.", ex.getMessage()), ex);
        }

        releaseMetadata.setRootReleaseId(rootReleaseId);

        Release subRelease = releaseService.createFromTemplate(task.getTemplateId(), releaseMetadata);
        // The comment embeds a markdown link to the new release, built by getReleaseLink.
        commentService.create(task, String.format("Created release %s.", getReleaseLink(subRelease)), User.SYSTEM, true);

        // The event carries both the new release and the template id it came from.
        eventBus.publish(new ReleaseCreatedEvent(subRelease, new CreatedFromCreateReleaseTask(task, subReleaseTemplate.getId())));

        return subRelease;
    }

    private boolean startRelease(final CreateReleaseTask task, final Release subRelease) {
        // The release is started as the system user, and the returned release's status decides
        // success.
        Release startedRelease = releaseActorService.startRelease(subRelease.getId(), User.SYSTEM);

        boolean hasBeenStarted = startedRelease.getStatus().hasBeenStarted();
        if (hasBeenStarted) {
            commentService.create(task, String.format("Started release %s.", getReleaseLink(startedRelease)), User.SYSTEM, true);
            eventBus.publish(new ReleaseStartedFromCreateReleaseTaskEvent(task, subRelease));
        }
        return hasBeenStarted;
    }

    private void throwIfMaxConcurrencyReached(Release rootRelease) {
        int maxConcurrency = rootRelease.getMaxConcurrentReleases();
        List<Release> spawnedReleases = releaseService.findSpawnedReleases(rootRelease.getId(), maxConcurrency);
        // Example: with a maximum of 3, two spawned releases and a live root give 3, which reaches
        // the limit and throws. A defunct root gives 2 and passes.
        int currentlyRunning = spawnedReleases.size() + (rootRelease.isDefunct() ? 0 : 1); //count the root release only if it is running

        logger.debug("maxConcurrency: {}, currently running releases ({}): {}", maxConcurrency, currentlyRunning, spawnedReleases);
        // Uses >=, so the count taken before creation must stay below the maximum for a new
        // release to be allowed.
        if (currentlyRunning >= maxConcurrency) {
            throw new IllegalStateException(String.format("Exceeded maximum number of concurrent releases created from %s. " +
                    "Current maximum is %s. This value can be configured in deployit-defaults.properties: " +
                    "xlrelease.Release.maxConcurrentReleases", rootRelease.getTitle(), maxConcurrency));
        }
    }

    private Release getSubReleaseParamsFromTask(final CreateReleaseTask task, final Release subReleaseTemplate) {
        // Template variables are indexed by key, so the filter below can look up each task
        // variable's current template settings.
        Map<String, Variable> templateVariables = VariableHelper.indexByKey(subReleaseTemplate.getVariables());

        // Keep only the task variables that the current template still shows on release start.
        List<Variable> variablesShownOnReleaseStart = task.getTemplateVariables().stream()
                .filter(variable ->
                        templateVariables.containsKey(variable.getKey()) &&
                                templateVariables.get(variable.getKey()).getShowOnReleaseStart()
                ).collect(Collectors.toList());

        List<Variable> variables = VariableHelper.fillVariableValues(subReleaseTemplate.getVariables(), variablesShownOnReleaseStart);
        // Owner and script credentials come from the parent release, so the sub-release runs as
        // the parent's script user.
        Release release = ReleaseBuilder.newRelease().withVariables(variables).withOriginTemplateId(task.getTemplateId())
                .withTitle(task.getNewReleaseTitle())
                .withOwner(task.getRelease().getScriptUsername())
                .withScriptUsername(task.getRelease().getScriptUsername())
                .withScriptUserPassword(task.getRelease().getScriptUserPassword())
                .withTags(new ArrayList<>(task.getReleaseTags())).build();
        // The risk profile property is copied from the task as is, including a null value.
        release.setProperty("riskProfile", task.getProperty("riskProfile"));
        releaseService.setDatesFromTemplate(release, subReleaseTemplate);
        // Records the creating task on the new release.
        release.setStartedFromTaskId(task.getId());

        VariablePersistenceHelper.fixUpVariableIds(release.getId(), release.getVariables(), ciIdService);
        return release;
    }

    private void saveCreatedReleaseIdIntoVariable(final CreateReleaseTask task, final Release subRelease) {
        String variableName = "";

        // A createdReleaseId field that holds only a variable reference names the target variable.
        // A createdReleaseId entry in the variable mapping takes precedence over it.
        if (VariableHelper.containsOnlyVariable(task.getCreatedReleaseId())) {
            variableName = task.getCreatedReleaseId();
        }

        if (task.getVariableMapping().containsKey("createdReleaseId")) {
            variableName = task.getVariableMapping().get("createdReleaseId");
        }

        String createdReleaseId = subRelease.getId();
        Map<String, Variable> variablesByKeys = task.getRelease().getVariablesByKeys();

        String variableKey = VariableHelper.withoutVariableSyntax(variableName);
        // A key not found among the parent's variables is ignored silently. A found variable is
        // changed in place and then persisted through the actor service.
        if (variablesByKeys.containsKey(variableKey)) {
            Variable variable = variablesByKeys.get(variableKey);
            variable.setUntypedValue(createdReleaseId);
            releaseActorService.updateVariable(variable.getId(), variable);
        }
    }

    private void saveCreatedReleaseIdIntoTask(final CreateReleaseTask task, final Release subRelease) {
        // The mapping entry is dropped so that the field set next holds the plain release id, not
        // a variable reference.
        if (task.getVariableMapping().containsKey("createdReleaseId")) {
            task.getVariableMapping().remove("createdReleaseId");
        }
        task.setCreatedReleaseId(subRelease.getId());
        releaseActorService.updateTask(task.getId(), task);
    }

    private String getReleaseLink(Release release) {
        // Produces a markdown link such as [Title](#/releases/<view id>), with the stored id
        // converted to its view form.
        return String.format("[%s](#/releases/%s)", release.getTitle(), IdType.DOMAIN.convertToViewId(release.getId()));
    }

    private void failTask(final CreateReleaseTask task, String message) {
        // The message is wrapped in the create-release failure reason, and the task is failed
        // asynchronously as the system user.
        releaseActorService.failTaskAsync(task.getId(), FailureReasons.CREATE_RELEASE_TASK_FAILED.format(message), User.SYSTEM);
    }

    private void completeTask(final CreateReleaseTask task) {
        // Completes the task asynchronously as the system user, with no execution log.
        releaseActorService.markTaskAsDoneAsync(TaskStatus.COMPLETED, task.getId(), null, User.SYSTEM);
    }
}
