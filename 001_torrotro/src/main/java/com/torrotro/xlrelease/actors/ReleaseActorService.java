/*
 * Routes every command through XlrActorSystem. The private ask, run and askAll map each item id to
 * its release id and hand the command to that release's actor, while the service calls inside the
 * lambdas do the work. Polling jobs are kept in the pollings map, at most one per release.
 * Commands that leave a release active start a job, the boot callback restarts jobs for all active
 * releases, and a job is removed by stopSchedulerPolling, including when a poll finds its release
 * gone or defunct. A separate fixed-rate job, not tied to any actor, starts planned releases whose
 * time has come.
 */
package com.torrotro.xlrelease.actors;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plumbing.scheduler.Scheduler;
import com.torrotro.xlrelease.actors.cluster.XlrActorSystem;
import com.torrotro.xlrelease.actors.triggers.TriggerExecutionSupport;
import com.torrotro.xlrelease.api.v1.forms.VariableOrValue;
import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.domain.Dependency;
import com.torrotro.xlrelease.domain.GateCondition;
import com.torrotro.xlrelease.domain.GateTask;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.ReleaseTrigger;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.repository.Page;
import com.torrotro.xlrelease.repository.PhaseVersion;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.repository.ReleaseSearchByParams;
import com.torrotro.xlrelease.repository.TaskRepository;
import com.torrotro.xlrelease.script.DefaultScriptService;
import com.torrotro.xlrelease.service.AttachmentService;
import com.torrotro.xlrelease.service.CommentService;
import com.torrotro.xlrelease.service.DependencyService;
import com.torrotro.xlrelease.service.ExecutionService;
import com.torrotro.xlrelease.service.GateConditionService;
import com.torrotro.xlrelease.service.PhaseService;
import com.torrotro.xlrelease.service.ReleaseSearchService;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.service.TaskService;
import com.torrotro.xlrelease.service.TeamService;
import com.torrotro.xlrelease.service.VariableService;
import com.torrotro.xlrelease.triggers.ReleaseTriggerService;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.views.MovementIndexes;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import static com.torrotro.xlrelease.repository.Ids.getParentId;
import static com.torrotro.xlrelease.repository.Ids.releaseIdFrom;

/**
 * Every change to a release goes through here: each command runs on the release's actor, so the
 * commands on one release run one at a time, in order, and do their work through the services.
 * While a release runs, its actor polls it: pending tasks whose date has come start, and tasks and
 * the release past (or, for tasks, within an hour of) their due date are notified once. A planned
 * release that starts automatically starts at its scheduled start date.
 */
@Service
public class ReleaseActorService {
    private static final Logger logger = LoggerFactory.getLogger(ReleaseActorService.class);
    /**
     * Both the per-release polls and the search for due planned releases run every 5 seconds, the
     * first one 5 seconds after scheduling.
     */
    private static final long POLLING_INTERVAL_SECONDS = 5;
    /**
     * One hour, 3,600,000 ms: a running task with less than this left before its due date gets the
     * due-soon notice.
     */
    private static final long DUE_SOON_MILLIS = TimeUnit.HOURS.toMillis(1);
    /**
     * Matches status PLANNED only; startDueReleases runs this same search on every pass.
     */
    private static final ReleaseSearchByParams PLANNED_RELEASES = new ReleaseSearchByParams(new Page(0, Integer.MAX_VALUE, 0), null,
            new ReleaseStatus[]{ReleaseStatus.PLANNED}, null, null, false);

    private final XlrActorSystem actorSystem;
    /**
     * Maps a release id to its scheduled polling job. It is concurrent because request threads add
     * entries through schedulePolling while polls running on actors remove them.
     */
    private final Map<String, ScheduledFuture<?>> pollings = new ConcurrentHashMap<>();

    private final ReleaseRepository releaseRepository;
    private final TaskRepository taskRepository;
    private final ReleaseService releaseService;
    private final ReleaseSearchService releaseSearchService;
    private final PhaseService phaseService;
    private final TaskService taskService;
    private final ExecutionService executionService;
    private final TeamService teamService;
    private final VariableService variableService;
    private final CommentService commentService;
    private final AttachmentService attachmentService;
    private final GateConditionService gateConditionService;
    private final DependencyService dependencyService;
    private final ReleaseTriggerService releaseTriggerService;
    private final TriggerExecutionSupport triggerExecutionSupport;
    private final DefaultScriptService scriptService;
    private final Scheduler scheduler;

    @Autowired
    public ReleaseActorService(XlrActorSystem actorSystem, ReleaseRepository releaseRepository, TaskRepository taskRepository,
                               ReleaseService releaseService, ReleaseSearchService releaseSearchService, PhaseService phaseService,
                               @Lazy TaskService taskService, @Lazy ExecutionService executionService, TeamService teamService,
                               VariableService variableService, CommentService commentService, AttachmentService attachmentService,
                               GateConditionService gateConditionService, DependencyService dependencyService,
                               @Lazy ReleaseTriggerService releaseTriggerService, TriggerExecutionSupport triggerExecutionSupport,
                               @Lazy DefaultScriptService scriptService, Scheduler scheduler) {
        this.actorSystem = actorSystem;
        this.releaseRepository = releaseRepository;
        this.taskRepository = taskRepository;
        this.releaseService = releaseService;
        this.releaseSearchService = releaseSearchService;
        this.phaseService = phaseService;
        this.taskService = taskService;
        this.executionService = executionService;
        this.teamService = teamService;
        this.variableService = variableService;
        this.commentService = commentService;
        this.attachmentService = attachmentService;
        this.gateConditionService = gateConditionService;
        this.dependencyService = dependencyService;
        this.releaseTriggerService = releaseTriggerService;
        this.triggerExecutionSupport = triggerExecutionSupport;
        this.scriptService = scriptService;
        this.scheduler = scheduler;
        // Only registers the callback; active releases are looked up and polled when the actor
        // system's boot runs it.
        actorSystem.onBoot(this::pollActiveReleases);
    }

    // Releases and templates

    public Release startRelease(String releaseId, User user) {
        // ask returns only after the command has run on the actor. polling() then checks the
        // started release's status outside the actor.
        return polling(releaseId, ask(releaseId, () -> {
            Release release = releaseRepository.findById(releaseId);
            // Stored teams are filled in before the start, so the start sees the release's current
            // teams.
            teamService.decorateWithStoredTeams(release);
            return executionService.start(release, user);
        }));
    }

    public List<String> startReleases(List<String> releaseIds, User user) {
        // All ids go to askAll with one command that starts them together; only the ids that
        // command reports as started get polling.
        List<String> started = actorSystem.askAll(releaseIds, () -> executionService.startReleases(releaseIds, user));
        started.forEach(this::schedulePolling);
        return started;
    }

    public Release abortRelease(String releaseId) {
        // Polling is not stopped here; a later poll ends it if it finds the release gone or
        // defunct.
        return ask(releaseId, () -> executionService.abort(releaseId));
    }

    public List<String> abortReleases(List<String> releaseIds) {
        return actorSystem.askAll(releaseIds, () -> executionService.abortReleases(releaseIds));
    }

    public Release resume(String releaseId) {
        // As with a start, a release that is active again gets polling, and computeIfAbsent in
        // schedulePolling keeps it to one job.
        return polling(releaseId, ask(releaseId, () -> executionService.resume(releaseId)));
    }

    public Release restartPhase(String releaseId, String phaseId, String taskId, PhaseVersion phaseVersion) {
        return restartPhase(releaseId, phaseId, taskId, phaseVersion, false);
    }

    public Release restartPhase(String releaseId, String phaseId, String taskId, PhaseVersion phaseVersion, boolean resumeRelease) {
        // Polling is scheduled only if the restart leaves the release in an active status.
        return polling(releaseId, ask(releaseId, () -> phaseService.restartPhases(releaseId, phaseId, taskId, phaseVersion, resumeRelease)));
    }

    public Release updateRelease(String releaseId, Release release) {
        return ask(releaseId, () -> releaseService.updateRelease(releaseId, release));
    }

    public void deleteRelease(String releaseId) {
        // Any polling job stays in place; the next poll finds the release missing and cancels it.
        run(releaseId, () -> releaseService.delete(releaseId));
    }

    public Release updateTemplate(String templateId, Release template) {
        // Templates use the same actor scheme, with the template id choosing the actor just as a
        // release id does.
        return ask(templateId, () -> releaseService.updateTemplate(templateId, template));
    }

    public Release updateTemplateAndResumeTrigger(String templateId, Release template) {
        // These are two separate actor commands, so another command on the template may run
        // between the update and the trigger scheduling.
        Release updated = updateTemplate(templateId, template);
        scheduleReleaseTriggers(templateId);
        return updated;
    }

    public void deleteTemplate(String templateId) {
        run(templateId, () -> releaseService.deleteTemplate(templateId));
    }

    // Variables

    public Variable createVariable(Variable variable, String containerId) {
        // Keyed by the container, so the variable is added on the actor of the release that holds
        // the container.
        return ask(containerId, () -> variableService.createVariable(containerId, variable));
    }

    public Variable updateVariable(String variableId, Variable variable) {
        return ask(variableId, () -> variableService.updateVariable(variableId, variable));
    }

    public Variable renameVariable(String oldVariableId, Variable newVariable) {
        return ask(oldVariableId, () -> variableService.renameVariable(oldVariableId, newVariable));
    }

    public void deleteVariable(String variableId) {
        run(variableId, () -> variableService.deleteVariable(variableId));
    }

    public void replaceVariable(Variable variable, VariableOrValue replacement) {
        // The actor comes from the id of the variable being replaced.
        run(variable.getId(), () -> variableService.replaceVariable(variable, replacement));
    }

    public void updateVariables(String releaseId, List<Variable> variables) {
        run(releaseId, () -> releaseService.updateVariables(releaseId, variables));
    }

    // Phases

    public Phase addPhase(String releaseId) {
        return ask(releaseId, () -> phaseService.create(releaseId));
    }

    public Phase addPhase(String releaseId, Phase phase, Integer position) {
        return ask(releaseId, () -> phaseService.create(releaseId, phase, position));
    }

    public Phase copyPhase(String releaseId, String phaseId, int targetPosition) {
        // The release is loaded inside the command, so copy, duplicate and move see the state left
        // by every earlier command on that release.
        return ask(releaseId, () -> phaseService.copyPhase(releaseRepository.findById(releaseId), phaseId, targetPosition));
    }

    public Phase duplicatePhase(String releaseId, String phaseId) {
        return ask(releaseId, () -> phaseService.duplicatePhase(releaseRepository.findById(releaseId), phaseId));
    }

    public Phase movePhase(String releaseId, MovementIndexes movementIndexes) {
        return ask(releaseId, () -> phaseService.movePhase(releaseRepository.findById(releaseId), movementIndexes));
    }

    public Phase updatePhase(String phaseId, Phase phase) {
        return ask(phaseId, () -> phaseService.update(phaseId, phase));
    }

    public void deletePhase(String phaseId) {
        run(phaseId, () -> phaseService.delete(phaseId));
    }

    // Tasks

    public Task createTask(String containerId, Task task) {
        return createTask(containerId, task, null);
    }

    public Task createTask(String containerId, Task task, Integer position) {
        // The position may be null, as the two-argument form passes it; TaskService decides what
        // null means.
        return ask(containerId, () -> taskService.create(containerId, task, position));
    }

    public Task copyTask(String taskId, String targetContainerId, int targetPosition) {
        // Runs on the actor of the target container's release.
        return ask(targetContainerId, () -> taskService.copyTask(taskId, targetContainerId, targetPosition));
    }

    public Task duplicateTask(String releaseId, String taskId) {
        // The caller names the release, and the task id plays no part in choosing the actor.
        return ask(releaseId, () -> taskService.duplicateTask(taskId));
    }

    public Task moveTask(String releaseId, MovementIndexes movementIndexes) {
        return ask(releaseId, () -> taskService.moveTask(movementIndexes));
    }

    public Task updateTask(String taskId, Task task) {
        return ask(taskId, () -> taskService.updateTaskWith(taskId, task));
    }

    public Task changeTaskType(String taskId, Type targetType) {
        return ask(taskId, () -> taskService.changeTaskType(taskId, targetType));
    }

    public void deleteTask(String taskId) {
        run(taskId, () -> taskService.delete(taskId));
    }

    public List<String> deleteTasks(List<String> taskIds) {
        // Bulk forms map each task id to its release id and pass that list, with one command, to
        // askAll. The list holds the same release id more than once when several tasks share a
        // release.
        return askAll(taskIds, () -> taskService.deleteTasks(taskIds));
    }

    public Task completeTask(String taskId, String comment) {
        return ask(taskId, () -> taskService.completeTask(taskId, comment));
    }

    public List<String> completeTasks(List<String> taskIds, String comment) {
        return askAll(taskIds, () -> taskService.completeTasks(taskIds, comment));
    }

    public Task skipTask(String taskId, String comment) {
        return ask(taskId, () -> taskService.skipTask(taskId, comment));
    }

    public List<String> skipTasks(List<String> taskIds, String comment) {
        return askAll(taskIds, () -> taskService.skipTasks(taskIds, comment));
    }

    public Task failTaskManually(String taskId, String comment) {
        return ask(taskId, () -> taskService.failTask(taskId, comment));
    }

    public List<String> failTasksManually(List<String> taskIds, String comment) {
        return askAll(taskIds, () -> taskService.failTasks(taskIds, comment));
    }

    public Task abortTask(String taskId, String comment) {
        return ask(taskId, () -> taskService.abortTask(taskId, comment));
    }

    public List<String> abortTasks(List<String> taskIds, String comment) {
        return askAll(taskIds, () -> taskService.abortTasks(taskIds, comment));
    }

    public Task retryTask(String taskId, String comment) {
        return ask(taskId, () -> taskService.retryTask(taskId, comment));
    }

    public List<String> retryTasks(List<String> taskIds, String comment) {
        return askAll(taskIds, () -> taskService.retryTasks(taskIds, comment));
    }

    public Task startTask(String taskId, String comment) {
        return ask(taskId, () -> taskService.startPendingTask(taskId, comment));
    }

    public Task startTaskWithInput(String taskId, List<Variable> variables) {
        return ask(taskId, () -> taskService.startWithInput(taskId, variables));
    }

    public Task reopenTask(String taskId, String comment) {
        return ask(taskId, () -> taskService.reopenTask(taskId, comment));
    }

    public List<String> reopenTasks(List<String> taskIds, String comment) {
        return askAll(taskIds, () -> taskService.reopenTasks(taskIds, comment));
    }

    public Task reassignTaskToOwner(String taskId, String owner) {
        return ask(taskId, () -> taskService.reassignToOwner(taskId, owner));
    }

    public void reassignTaskToTeam(String taskId, String team) {
        // The task is looked up inside the command, so the new team applies to its state at that
        // moment on the actor.
        run(taskId, () -> taskService.applyNewTeam(team, taskService.findById(taskId)));
    }

    public List<String> reassignTasks(List<String> taskIds, String team, String owner) {
        return askAll(taskIds, () -> taskService.reassignTasks(taskIds, team, owner));
    }

    // Comments and attachments

    public Comment addCommentToTask(String taskId, String comment) {
        return ask(taskId, () -> taskService.addComment(taskId, comment));
    }

    public List<String> addCommentToTasks(List<String> taskIds, String comment) {
        return askAll(taskIds, () -> taskService.addComments(taskIds, comment));
    }

    public Comment updateComment(String commentId, String text) {
        return ask(commentId, () -> commentService.update(commentId, text));
    }

    /** Appends to the comment of the given id, or creates one when it is null; returns its id. */
    public String appendComment(String taskId, String commentId, String text) {
        // Keyed by the task rather than the comment, because commentId may be null.
        return ask(taskId, () -> commentService.appendComment(taskId, commentId, text));
    }

    public void deleteAttachment(String releaseId, String attachmentId) {
        run(releaseId, () -> attachmentService.deleteAttachment(releaseId, attachmentId));
    }

    public void deleteAttachmentFromTask(String releaseId, String taskId, String attachmentId) {
        run(releaseId, () -> attachmentService.deleteAttachmentFromTask(releaseId, taskId, attachmentId));
    }

    // Teams

    public Team addTeam(String releaseId, Team team) {
        // addTeam receives the stored release loaded on the actor, not a copy from the caller.
        return ask(releaseId, () -> teamService.addTeam(releaseRepository.findById(releaseId), team));
    }

    public Team updateTeam(String teamId, Team team) {
        return ask(teamId, () -> teamService.updateTeam(teamId, team));
    }

    public List<Team> updateTeams(String releaseId, List<Team> teams) {
        return ask(releaseId, () -> teamService.updateTeams(releaseId, teams));
    }

    public void deleteTeam(String teamId) {
        run(teamId, () -> {
            // The release is decorated with its stored teams before the delete, so deleteTeam
            // finds the team in it.
            Release release = releaseRepository.findById(releaseIdFrom(teamId));
            teamService.decorateWithStoredTeams(release);
            teamService.deleteTeam(release, teamId);
        });
    }

    // Gates: a running gate is checked again whenever its conditions or dependencies change

    public GateCondition createGateCondition(String gateId) {
        return ask(gateId, () -> gateConditionService.create(gateId));
    }

    public GateCondition updateGateCondition(String conditionId, GateCondition condition) {
        // Java evaluates the update as an argument before checkingGate runs, so the gate is
        // checked after the condition has changed. The gate is taken to be the parent of the
        // condition id.
        return ask(conditionId, () -> checkingGate(getParentId(conditionId), gateConditionService.update(conditionId, condition)));
    }

    public void deleteGateCondition(String conditionId) {
        run(conditionId, () -> {
            gateConditionService.delete(conditionId);
            // A delete has no result to pass through, hence null.
            checkingGate(getParentId(conditionId), null);
        });
    }

    public Dependency createDependency(String gateId, String targetIdOrVariable) {
        // The dependency is created on the gate's actor, and then the gate is checked with it in
        // place.
        return ask(gateId, () -> checkingGate(gateId, dependencyService.create(gateId, targetIdOrVariable)));
    }

    public Dependency updateDependency(String releaseId, String dependencyId, String targetIdOrVariable) {
        // Unlike createDependency, the actor comes from the releaseId supplied by the caller.
        return ask(releaseId, () -> checkingGate(getParentId(dependencyId), dependencyService.update(dependencyId, targetIdOrVariable)));
    }

    public void deleteDependency(String releaseOrGateId, String dependencyId) {
        // releaseOrGateId chooses the actor, while the gate to check is the dependency's parent.
        run(releaseOrGateId, () -> {
            dependencyService.delete(dependencyId);
            checkingGate(getParentId(dependencyId), null);
        });
    }

    /**
     * Runs inside the caller's actor command, after the change has been made. Only an in-progress
     * gate is executed again, against its new conditions or dependencies; any other gate is left
     * alone. The result comes back unchanged, so callers can wrap their service call in this
     * method.
     */
    private <T> T checkingGate(String gateId, T result) {
        GateTask gate = taskRepository.findById(gateId);
        if (gate.isInProgress()) {
            executionService.executeTask(gate);
        }
        return result;
    }

    // Triggers

    public void addTrigger(String templateId, ReleaseTrigger releaseTrigger) {
        // Trigger commands run on the template's actor.
        run(templateId, () -> releaseTriggerService.addTrigger(templateId, releaseTrigger));
    }

    public void updateTrigger(String templateId, ReleaseTrigger releaseTrigger) {
        run(templateId, () -> releaseTriggerService.update(releaseTrigger));
    }

    public void deleteTrigger(String templateId, String triggerId) {
        run(templateId, () -> releaseTriggerService.deleteTrigger(triggerId));
    }

    public void scheduleReleaseTriggers(String templateId) {
        run(templateId, () -> triggerExecutionSupport.scheduleReleaseTriggers(templateId));
    }

    public void markTriggeredReleaseExecuted(String templateId) {
        run(templateId, () -> releaseTriggerService.releaseExecuted(templateId));
    }

    // Execution

    public void markTaskAsDone(TaskStatus status, String taskId, String comment, User user) {
        // run waits for the command, whereas markTaskAsDoneAsync hands it to tell, and its caller
        // gets no result back.
        run(taskId, () -> doMarkTaskAsDone(status, taskId, comment, user));
    }

    public void markTaskAsDoneAsync(TaskStatus status, String taskId, String comment, User user) {
        // tell takes the release id directly, the id that ask derives through releaseIdFrom.
        actorSystem.tell(releaseIdFrom(taskId), () -> doMarkTaskAsDone(status, taskId, comment, user));
    }

    public void failTaskAsync(String taskId, String comment, User user) {
        actorSystem.tell(releaseIdFrom(taskId), () -> {
            // The task is confirmed as still active on the actor before it is failed, the same
            // check doMarkTaskAsDone makes.
            Release release = activeTaskRelease(taskId);
            if (release != null) {
                executionService.fail(taskId, comment, user, release);
            }
        });
    }

    public void failScriptTask(String taskId, String executionLog, String executionId) {
        run(taskId, () -> executionService.scriptFailed(taskId, executionLog, executionId));
    }

    public void taskPreconditionValidated(String taskId) {
        // The release is loaded on the actor and handed to the execution service together with the
        // task id.
        run(taskId, () -> executionService.taskPreconditionValidated(taskId, releaseRepository.findById(releaseIdFrom(taskId))));
    }

    public void saveScriptResults(String taskId, DefaultScriptService.ScriptTaskResults results) {
        run(taskId, () -> scriptService.saveScriptResults(taskId, results));
    }

    public void saveCustomScriptResults(String taskId, DefaultScriptService.CustomScriptTaskResults results) {
        run(taskId, () -> scriptService.saveCustomScriptResults(taskId, results));
    }

    /** Only a task still on its way is marked: a late report on a task that has ended is dropped. */
    private void doMarkTaskAsDone(TaskStatus status, String taskId, String comment, User user) {
        // Because this runs on the release's actor, no other command on that release can come
        // between the check and the mark.
        Release release = activeTaskRelease(taskId);
        if (release != null) {
            executionService.markTaskAsDone(release, status, taskId, comment, user);
        }
    }

    private Release activeTaskRelease(String taskId) {
        Release release = releaseRepository.findById(releaseIdFrom(taskId));
        // The status is read from the release just loaded, so it reflects every command already
        // done on it.
        if (release.getTask(taskId).isActive()) {
            return release;
        }
        // A task that is no longer active is only logged, for example a completion report that
        // arrives after the task was skipped.
        logger.info("Task {} is {} and is left as it is", taskId, release.getTask(taskId).getStatus());
        return null;
    }

    // Polling of running releases

    public void stopSchedulerPolling(String releaseId) {
        // Removing the entry before cancelling lets a later schedulePolling create a fresh job.
        // cancel(false) does not interrupt a run already under way.
        ScheduledFuture<?> polling = pollings.remove(releaseId);
        if (polling != null) {
            polling.cancel(false);
        }
    }

    private Release polling(String releaseId, Release release) {
        // Only releases in ACTIVE_STATUSES get polling; all others are returned without it.
        if (release.getStatus().isOneOf(ReleaseStatus.ACTIVE_STATUSES)) {
            schedulePolling(releaseId);
        }
        return release;
    }

    private void schedulePolling(String releaseId) {
        // computeIfAbsent makes at most one job per release id, even when several commands
        // schedule at once. The job does not poll by itself: every 5 seconds it tells the
        // release's actor to poll, so each poll queues behind that release's commands instead of
        // overlapping them.
        pollings.computeIfAbsent(releaseId, id -> scheduler.scheduleAtFixedRate(
                () -> actorSystem.tell(id, () -> poll(id)), POLLING_INTERVAL_SECONDS, POLLING_INTERVAL_SECONDS, TimeUnit.SECONDS));
    }

    private void pollActiveReleases() {
        // The pollings map starts empty, so on boot every release that the search service lists as
        // active gets polling again.
        releaseSearchService.findAllActiveReleaseIds().forEach(this::schedulePolling);
        // One job covers all planned releases. It is tied to no release actor and is scheduled
        // each time the boot callback runs.
        scheduler.scheduleAtFixedRate(this::startDueReleases, POLLING_INTERVAL_SECONDS, POLLING_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    /** Planned releases that start automatically start once their scheduled start date has come. */
    private void startDueReleases() {
        // A single now is used for the whole pass, so every release is judged against the same
        // instant.
        Date now = new Date();
        // A start date equal to now counts as due: scheduled at 10:00:00 and checked at 10:00:03,
        // !after(now) holds and the release starts. Releases without auto start or without a
        // scheduled start date are skipped.
        releaseRepository.search(PLANNED_RELEASES).stream()
                .filter(release -> release.isAutoStart() && release.getScheduledStartDate() != null && !release.getScheduledStartDate().after(now))
                .forEach(release -> {
                    try {
                        // Goes through the release's actor and schedules polling exactly like a
                        // user's start, with SYSTEM as the user.
                        startRelease(release.getId(), User.SYSTEM);
                    } catch (RuntimeException e) {
                        // A failure is logged and the loop moves on, so one release that cannot
                        // start does not stop the others in the same pass.
                        logger.warn("Release {} could not start: {}", release.getId(), e.getMessage());
                    }
                });
    }

    private void poll(String releaseId) {
        // A release deleted since the last poll ends its own polling here and is never loaded.
        if (!releaseRepository.exists(releaseId)) {
            stopSchedulerPolling(releaseId);
            return;
        }
        Release release = releaseRepository.findById(releaseId);
        // A defunct release also ends its polling; any other release keeps its job.
        if (release.isDefunct()) {
            stopSchedulerPolling(releaseId);
            return;
        }
        Date now = new Date();
        for (Task task : release.getAllTasks()) {
            // A pending task starts when it has no scheduled start date, or when that date is not
            // after now; SYSTEM is the user.
            if (task.isPending() && (task.getScheduledStartDate() == null || !task.getScheduledStartDate().after(now))) {
                executionService.startPendingTask(task.getId(), release, null, User.SYSTEM);
            }
        }
        // Only active tasks that have a due date take part in the due-date checks.
        List<Task> running = release.getActiveTasks().stream().filter(task -> task.getDueDate() != null).collect(Collectors.toList());
        for (Task task : running) {
            boolean overdue = task.getDueDate().before(now);
            // Each notice goes out only while its flag on the task is unset.
            if (overdue && !task.isOverdueNotified()) {
                taskService.notifyOverdueTask(task);
            } else if (!overdue && task.getDueDate().getTime() - now.getTime() < DUE_SOON_MILLIS && !task.isDueSoonNotified()) {
                taskService.notifyTaskDueSoon(task);
            }
        }
        // The release itself only ever gets an overdue notice, never a due-soon one.
        if (release.getDueDate() != null && release.getDueDate().before(now) && !release.isOverdueNotified()) {
            releaseService.notifyOverdueRelease(release);
        }
    }

    // The actor of a command is the release of the item that it changes

    private <T> T ask(String itemId, Callable<T> command) {
        // ask returns the command's result, so the caller waits until the command has run on the
        // actor. releaseIdFrom maps the item id to the id of the release that actor belongs to.
        return actorSystem.ask(releaseIdFrom(itemId), command);
    }

    private void run(String itemId, Runnable command) {
        // Wrapping the Runnable in a Callable that returns null lets void commands take the same
        // path and still wait.
        ask(itemId, () -> {
            command.run();
            return null;
        });
    }

    private <T> T askAll(List<String> itemIds, Callable<T> command) {
        // Item ids are mapped to release ids in the same order, and that list goes to askAll as it
        // is.
        return actorSystem.askAll(itemIds.stream().map(id -> releaseIdFrom(id)).collect(Collectors.toList()), command);
    }
}
