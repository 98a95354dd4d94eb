/*
 * Drives release and task state changes. Each public operation loads or receives a Release or
 * Task, often decorates the release with blackout and global-variable metadata, and asks the
 * domain object for a Changes set. It then runs that set through a shared pipeline: action
 * interceptors first, then task backups, then persistence of updated releases, phases and tasks
 * along with queued comments and attachments. Next come post-start actions, dispatched back
 * through the visitor methods, and then the published events. Last, gates that depend on the
 * updated plan items are completed or failed asynchronously through the release actor service.
 */
package com.torrotro.xlrelease.service;

import com.codahale.metrics.annotation.Timed;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.util.Tuple;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.api.internal.InternalMetadataDecoratorService;
import com.torrotro.xlrelease.domain.Attachment;
import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.PlanItem;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.events.ReleaseBulkAbortedEvent;
import com.torrotro.xlrelease.domain.events.ReleaseBulkStartedEvent;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.domain.tasks.TaskExecutor;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.events.XLReleaseOperations;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.repository.TaskRepository;
import com.torrotro.xlrelease.script.ScriptCallback;
import com.torrotro.xlrelease.script.ScriptLifeCycle;
import com.torrotro.xlrelease.script.ScriptService;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.variable.VariableHelper;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;
import static com.torrotro.xlrelease.api.internal.ReleaseGlobalVariablesDecorator.GLOBAL_VARIABLES;
import static com.torrotro.xlrelease.domain.FailureReasons.GATE_TASK_DEPENDS_ON_AN_ABORTED_RELEASE;
import static com.torrotro.xlrelease.domain.FailureReasons.SCRIPT_TASK_ABORTED;
import static com.torrotro.xlrelease.domain.FailureReasons.SCRIPT_TASK_FAILED;
import static com.torrotro.xlrelease.domain.blackout.BlackoutMetadata.BLACKOUT;
import static com.torrotro.xlrelease.user.User.AUTHENTICATED_USER;
import static com.torrotro.xlrelease.user.User.LOG_OUTPUT;
import static com.torrotro.xlrelease.user.User.SYSTEM;

@Service
public class ExecutionService implements PostStartActionVisitor {
    private static final Logger logger = LoggerFactory.getLogger(ExecutionService.class);

    private CommentService commentService;
    private ReleaseRepository releaseRepository;
    private AttachmentService attachmentService;
    private TaskRepository taskRepository;
    private DependencyService dependencyService;
    private ScriptLifeCycle scriptLifeCycle;
    private TaskBackup taskBackup;
    private ReleaseActorService releaseActorService;
    private XLReleaseEventBus eventBus;
    private TeamService teamService;
    /**
     * Keyed by the engine name each ScriptService reports; if two services report the same engine,
     * the later one replaces the earlier because put overwrites.
     */
    private Map<String, ScriptService> scriptServices = new HashMap<>();

    /**
     * Keyed by the exact task class, because executeTask looks up task.getClass(); a subclass with
     * no executor of its own does not fall back to its parent's executor.
     */
    private Map<Class<? extends Task>, TaskExecutor<? extends Task>> taskExecutorsPerType = new HashMap<>();
    private InternalMetadataDecoratorService decoratorService;

    @Autowired
    public ExecutionService(CommentService commentService, ReleaseRepository releaseRepository, AttachmentService attachmentService,
            TaskRepository taskRepository,
            DependencyService dependencyService,
            ScriptLifeCycle scriptLifeCycle,
            TaskBackup taskBackup,
            ReleaseActorService releaseActorService,
            XLReleaseEventBus eventBus,
            List<? extends TaskExecutor<? extends Task>> taskExecutors,
            Collection<? extends ScriptService> scriptServices,
            InternalMetadataDecoratorService decoratorService,
            TeamService teamService) {
        this.commentService = commentService;
        this.releaseRepository = releaseRepository;
        this.attachmentService = attachmentService;
        this.taskRepository = taskRepository;
        this.dependencyService = dependencyService;
        this.scriptLifeCycle = scriptLifeCycle;
        this.taskBackup = taskBackup;
        this.releaseActorService = releaseActorService;
        this.eventBus = eventBus;
        this.decoratorService = decoratorService;
        this.teamService = teamService;

        // Registration rejects two executors for one task class with an IllegalStateException, so
        // a duplicate makes bean construction fail.
        setTaskExecutors(taskExecutors);
        scriptServices.forEach(scriptService -> this.scriptServices.put(scriptService.engine(), scriptService));
    }

    /**
     * Builds the per-class executor map in list order; the first duplicate class found aborts
     * registration.
     */
    private void setTaskExecutors(List<? extends TaskExecutor<? extends Task>> taskExecutors) {
        taskExecutors.forEach(executor -> {
            Class<? extends Task> taskType = executor.getTaskClass();
            if (taskExecutorsPerType.containsKey(taskType)) {
                throw new IllegalStateException(String.format("Two executors are registered for the same task type %s: %s and %s",
                        taskType, taskExecutorsPerType.get(taskType), executor));
            }
            taskExecutorsPerType.put(taskType, executor);
        });
    }

    @Timed
    public Release start(Release release, User user) {

        // Blackout metadata and global variables must be present before start so the release can
        // take blackout periods into account when scheduling tasks, and its tasks see the globals.
        decorateWithMetadata(release);

        // The domain call only computes a Changes set; nothing is stored or published until the
        // pipeline call below runs.
        Changes changes = release.start();

        processChangesAndPublishOperations(changes, user);

        return release;
    }

    /**
     * Starts each release on its own: if one fails to load or start, it is logged and skipped, and
     * the rest continue. For ids [a, b, c] where b throws, the result is [a, c].
     */
    @Timed
    public List<String> startReleases(List<String> releaseIds, User user) {
        List<Release> startedReleases = new ArrayList<>();
        List<Changes> changesList = new ArrayList<>();

        for (String releaseId : releaseIds) {
            try {
                Release release = releaseRepository.findById(releaseId);
                teamService.decorateWithStoredTeams(release);
                decorateWithMetadata(release);

                // Interceptors and persistence run per release inside the loop. After-events and
                // gate completion are held back until the single bulk event has gone out.
                Changes changes = release.startAsPartOfBulkOperation();

                publishBeforeEvents(changes);
                processChanges(changes, user);
                changesList.add(changes);
                startedReleases.add(release);
            } catch (Exception e) {
                logger.error(String.format("Unable to start release with id: %s", releaseId), e);
            }
        }

        // The bulk event is sent only when at least one release started, so an all-failing call
        // publishes nothing.
        if (!startedReleases.isEmpty()) {
            eventBus.publish(new ReleaseBulkStartedEvent(startedReleases));
        }

        // After-events and dependent-gate completion run only for releases that got through the
        // loop, in the order they started.
        changesList.forEach(changes -> {
            publishAfterEvents(changes);
            completeDependentGates(changes);
        });


        return startedReleases.stream().map(BaseConfigurationItem::getId).collect(Collectors.toList());
    }


    @Timed
    public Release abort(String releaseId) {
        Release release = releaseRepository.findById(releaseId);

        // Throws IllegalStateException while any automated task is running, leaving the release
        // untouched.
        checkState(release.hasNoAutomatedTaskRunning(), "The release %s could not be aborted because it has automated tasks that are in progress.",
                release.getTitle());
        teamService.decorateWithStoredTeams(release);
        // Unlike start, abort skips metadata decoration, task backups and post-start actions; it
        // only publishes, persists comments and attachments, then publishes again.
        Changes changes = release.abort();

        publishBeforeEvents(changes);
        updateCommentAndAttach(changes, User.AUTHENTICATED_USER);
        publishAfterEvents(changes);

        // Gates in other releases that wait on this one are failed asynchronously, with a reason
        // naming this release's title.
        failDependentGates(changes, release.getTitle());

        return release;
    }

    @Timed
    public List<String> abortReleases(List<String> releaseIds) {
        // Each release is paired with its Changes so that the later after-event and gate-failing
        // pass can use both.
        List<Tuple<Release, Changes>> releaseChangesPair = new ArrayList<>();
        for (String releaseId : releaseIds) {
            try {
                Release release = releaseRepository.findById(releaseId);

                // A running automated task makes checkState throw, and the catch below logs and
                // skips that release instead of failing the whole batch.
                checkState(release.hasNoAutomatedTaskRunning(), "The release %s could not be aborted because it has automated tasks that are in progress.",
                        release.getTitle());

                Changes changes = release.abortAsPartOfBulkOperation();
                publishBeforeEvents(changes);
                updateCommentAndAttach(changes, User.AUTHENTICATED_USER);
                releaseChangesPair.add(Tuple.of(release, changes));
            } catch (Exception e) {
                logger.error(String.format("Unable to abort release with id: %s", releaseId), e);
            }
        }

        List<Release> abortedReleases = releaseChangesPair.stream().map(Tuple::getA).collect(Collectors.toList());
        if (!abortedReleases.isEmpty()) {
            eventBus.publish(new ReleaseBulkAbortedEvent(abortedReleases));
        }

        // Same ordering as startReleases: one bulk aborted event first, then per-release
        // after-events and dependent-gate failures.
        releaseChangesPair.forEach(pair -> {
            publishAfterEvents(pair.getB());
            failDependentGates(pair.getB(), pair.getA().getTitle());
        });

        return abortedReleases.stream().map(BaseConfigurationItem::getId).collect(Collectors.toList());
    }

    @Timed
    public Release resume(String releaseId) {
        Release release = releaseRepository.findById(releaseId);
        // Throws IllegalStateException unless the release is paused; the message shows its current
        // status.
        checkState(release.isPaused(), "Only paused releases may be restarted. Release '%s' is %s.", release.getTitle(), release.getStatus());

        decorateWithMetadata(release);

        Changes changes = release.resume();

        processChangesAndPublishOperations(changes, User.AUTHENTICATED_USER);

        return release;
    }

    @Timed
    public void startPendingTask(String taskId, Release release, String comment, User user) {
        // Metadata, and with it blackout periods, is loaded only when the system user starts the
        // task; other users start it on the release as passed in.
        boolean shouldConsiderBlackoutPeriods = SYSTEM.equals(user);

        if (shouldConsiderBlackoutPeriods) {
            decorateWithMetadata(release);
        }

        Changes changes = release.startPendingTask(taskId);
        // The comment is queued against the task looked up by id after the start, and stored
        // during persistence.
        changes.addComment(release.getTask(taskId), comment);

        processChangesAndPublishOperations(changes, user);
    }

    @VisibleForTesting
    void executePostStartActions(Changes changes) {
        changes.getPostStartActions().forEach(action -> action.accept(this));
    }

    private void publishBeforeEvents(Changes changes) {
        // Interceptors run before any persistence, so they see the changes before they are stored.
        XLReleaseOperations.runActionInterceptors(changes.getOperations(), eventBus);
    }

    private void publishAfterEvents(Changes changes) {
        // Events are published after persistence, so listeners react to stored state.
        XLReleaseOperations.publishEvents(changes.getOperations(), eventBus);
    }

    @Timed
    public void markTaskAsDone(Release release, TaskStatus targetStatus, String taskId, String addedComment, User user) {

        decorateWithMetadata(release);

        Task task = release.getTask(taskId);
        Changes changes = new Changes();
        // For LOG_OUTPUT the text is script output and is stored as a timestamped .log attachment;
        // for any other user it becomes a plain comment.
        if (LOG_OUTPUT.equals(user)) {
            attachScriptOutput(changes, task, addedComment);
        } else {
            changes.addComment(task, addedComment);
        }

        // Statuses that can be set in advance change only the task itself. Every other status goes
        // through the release, which can also move the plan forward.
        if (targetStatus.isDoneInAdvance()) {
            changes.addAll(task.markAsDone(taskId, targetStatus));
        } else {
            changes.addAll(release.markTaskAsDone(taskId, targetStatus));
        }

        processChangesAndPublishOperations(changes, user);

    }

    @Timed
    public void scriptFailed(String taskId, String scriptFailMessage, String scriptExecutionId) {
        Task task = taskRepository.findById(taskId);
        // A failure report from an execution that is no longer the task's current one, for example
        // after an abort, is ignored and only logged at debug level.
        if (task.isStillExecutingScript(scriptExecutionId)) {
            fail(task, SCRIPT_TASK_FAILED.format(scriptFailMessage), LOG_OUTPUT, task.getRelease());
        } else {
            logger.debug("Will not fail task: '{}', it has been aborted.", task.getId());
        }
    }

    @Timed
    public void fail(String taskId, String addedComment, User user, Release release) {
        fail(release.getTask(taskId), addedComment, user, release);
    }


    /**
     * Fails the task through the release; unlike processChangesAndPublishOperations, this path
     * does no task backup, runs no post-start actions and completes no gates.
     */
    @Timed
    public void fail(Task task, String addedComment, User user, Release release) {
        Changes changes = new Changes();

        // Script output is attached as a log file, and the failure itself carries an empty comment
        // so the output is not duplicated.
        if (LOG_OUTPUT.equals(user)) {
            changes.addAll(release.failTask(task.getId(), ""));
            attachScriptOutput(changes, task, addedComment);
        } else {
            changes.addAll(release.failTask(task.getId(), addedComment));
        }

        publishBeforeEvents(changes);
        updateCommentAndAttach(changes, user);
        publishAfterEvents(changes);

        // Dependent gates fail only when the release is set to abort on failure and this failure
        // has indeed aborted it.
        if (release.isAbortOnFailure() && release.isAborted()) {
            failDependentGates(changes, release.getTitle());
        }
    }

    @Timed
    public void retry(Task task, String addedComment) {
        Release release = task.getRelease();

        decorateWithMetadata(release);

        // Metadata is loaded first so the retried task can respect blackout periods and see global
        // variables.
        Changes changes = release.retryTask(task.getId());
        changes.addComment(task, addedComment);

        processChangesAndPublishOperations(changes, User.AUTHENTICATED_USER);
    }

    @Timed
    public Task startWithInput(String taskId, List<Variable> variables) {
        Task task = taskRepository.findById(taskId);
        Task updated = updateVariables(variables, task);
        Release release = updated.getRelease();

        decorateWithMetadata(release);

        // The release is taken from the updated task, so the start runs on the state returned by
        // the repository. The method still returns the task instance it first loaded.
        processChangesAndPublishOperations(updated.startWithInput(), User.AUTHENTICATED_USER);

        return task;
    }

    /**
     * Only input variables whose key appears in the supplied list are overwritten. Unknown keys
     * are ignored, and inputs that are not supplied keep their value: task inputs {a, b} with
     * supplied {b, c} change only b.
     */
    private Task updateVariables(List<Variable> variables, Task task) {
        Map<String, Variable> inputVariablesByKey = VariableHelper.indexByKey(variables);
        task.getInputVariables().stream().filter(variable -> inputVariablesByKey.containsKey(variable.getKey()))
                .forEach(variable -> variable.setUntypedValue(inputVariablesByKey.get(variable.getKey()).getValue()));
        return taskRepository.update(task);
    }

    @Timed
    public void abortTask(Task task, String addedComment) {
        // The task is failed with the abort reason first; only then is the script lifecycle asked
        // to stop the execution recorded on the task.
        fail(task.getId(), SCRIPT_TASK_ABORTED.format(addedComment), AUTHENTICATED_USER, task.getRelease());
        scriptLifeCycle.tryAborting(task.getExecutionId());
    }

    @Timed
    public void reopenTask(Task task, String addedComment) {
        // Reopening uses the short publish-persist-publish path with no backup, post-start actions
        // or gate handling.
        Changes changes = task.reopen();
        changes.addComment(task, addedComment);

        publishBeforeEvents(changes);
        updateCommentAndAttach(changes, User.AUTHENTICATED_USER);
        publishAfterEvents(changes);
    }


    private void completeDependentGates(Changes changes) {
        // Only updated PlanItems are passed to the dependency service; gates it reports as
        // completable are marked COMPLETED asynchronously by the system user, with no comment.
        Collection<String> completableGateIds = dependencyService.getCompletableGateIds(toPlanItems(changes.getUpdatedItems()));
        for (String gateId : completableGateIds) {
            releaseActorService.markTaskAsDoneAsync(TaskStatus.COMPLETED, gateId, null, User.SYSTEM);
        }
    }

    private void failDependentGates(Changes changes, String releaseTitle) {
        // Only updated PlanItems are checked; each failable gate is failed asynchronously by the
        // system user with a reason naming the release.
        Collection<String> failableGateIds = dependencyService.getFailableGateIds(toPlanItems(changes.getUpdatedItems()));
        for (String gateId : failableGateIds) {
            releaseActorService.failTaskAsync(gateId, GATE_TASK_DEPENDS_ON_AN_ABORTED_RELEASE.format(releaseTitle), User.SYSTEM);
        }
    }

    private void attachScriptOutput(Changes changes, Task task, String scriptOutput) {
        // The output is encoded as UTF-8 and named script_output_ followed by a second-resolution
        // timestamp and .log, so two outputs in the same second get the same name.
        changes.addAttachment(task, scriptOutput.getBytes(Charsets.UTF_8), new SimpleDateFormat("'script_output_'yyyyMMddHHmmss'.log'").format(new Date()), "text/plain");
    }

    /**
     * Drops updated items that are not PlanItems, such as attachments, so gate lookups get only
     * plan items.
     */
    private Set<PlanItem> toPlanItems(Set<ConfigurationItem> updatedItems) {
        return updatedItems.stream()
                .filter(PlanItem.class::isInstance)
                .map(PlanItem.class::cast)
                .collect(Collectors.toSet());
    }

    private void updateCommentAndAttach(Changes changes, User user) {
        // findAny means at most one updated Release is written here, even if the change set held
        // several.
        changes.getUpdatedItems().stream().filter(ci -> ci.getType().equals(Type.valueOf(Release.class))).map(Release.class::cast).findAny().map(rel -> releaseRepository.update(rel));
        // Each updated phase causes its owning release to be written, so a change spanning three
        // phases writes that release three times.
        changes.getUpdatedItems().stream().filter(ci -> ci.getType().equals(Type.valueOf(Phase.class))).map(Phase.class::cast).forEach(phase -> releaseRepository.update(phase.getRelease()));

        // Matches Task itself and every subtype, so specialised task types are persisted too.
        changes.getUpdatedItems().stream()
                .filter(ci -> ci.getType().equals(Type.valueOf(Task.class)) || ci.getType().isSubTypeOf(Type.valueOf(Task.class)))
                .map(Task.class::cast).forEach(task -> taskRepository.update(task));

        for (Map.Entry<Task, String> entry : changes.getCommentsByTask().entries()) {
            String addedComment = entry.getValue();
            // Comments are stored under the user passed in, which lets system or log-output
            // actions be attributed separately from the authenticated user.
            commentService.create(entry.getKey(), addedComment, user, false);
        }
        for (Map.Entry<Task, Attachment> entry : changes.getAttachmentsByTask().entries()) {
            Attachment attachment = entry.getValue();
            Task task = entry.getKey();
            // The stream is closed by try-with-resources. An IOException becomes an
            // IllegalStateException that stops the remaining attachments, while the updates
            // written above are kept.
            try (InputStream is = attachment.getFile().getInputStream()) {
                attachmentService.attach(task.getRelease(), task, attachment.getFile().getName(), attachment.getContentType(), is);
            } catch (IOException ioe) {
                throw new IllegalStateException(String.format("Unable to attach %s", attachment.getId()), ioe);
            }
        }
    }

    @Timed
    public void resumeTask(String taskId) {
        // Reloads the task by id so execution uses the stored state rather than a caller's copy.
        executeTask(taskRepository.findById(taskId));
    }

    @Timed
    public void executeTask(Task task) {
        @SuppressWarnings("unchecked")
        TaskExecutor<Task> taskExecutor = (TaskExecutor<Task>) taskExecutorsPerType.get(task.getClass());

        // A task whose exact class has no registered executor makes this throw
        // IllegalArgumentException, naming its type.
        checkArgument(taskExecutor != null, "Cannot execute task because there is no executor defined for task type '%s'", task.getType().toString());

        taskExecutor.execute(task);
    }

    @Timed
    public void executePrecondition(Task task) {
        // Preconditions always run on the script service registered under the "jython" engine; its
        // three callbacks report the outcome back through the release actor service.
        scriptServices.get("jython").executePrecondition(task, getPreconditionValidCallback(task),
                getPreconditionInvalidCallback(task),
                getPreconditionExceptionCallback(task));
    }

    private ScriptCallback getPreconditionValidCallback(final Task task) {
        return new ScriptCallback() {
            @Override
            public void run() {
                // A valid precondition reports back so the release can carry on with the task.
                releaseActorService.taskPreconditionValidated(task.getId());
            }
        };
    }

    private ScriptCallback getPreconditionInvalidCallback(final Task task) {
        return new ScriptCallback() {
            @Override
            public void run() {
                // An invalid precondition skips the task, passing the execution log as LOG_OUTPUT,
                // the user that markTaskAsDone treats as script output to attach.
                releaseActorService.markTaskAsDone(TaskStatus.SKIPPED, task.getId(), getExecutionLog(), LOG_OUTPUT);
            }
        };
    }

    private ScriptCallback getPreconditionExceptionCallback(final Task task) {
        return new ScriptCallback() {
            @Override
            public void run() {
                // The execution id goes along so that scriptFailed can discard the report if the
                // task has since moved to another execution.
                releaseActorService.failScriptTask(task.getId(), getExecutionLog(), task.getExecutionId());
            }
        };
    }

    @Timed
    public void taskPreconditionValidated(String taskId, Release release) {

        decorateWithMetadata(release);

        Changes changes = release.taskPreconditionValidated(taskId);

        // Processed as LOG_OUTPUT so any comments from this step are attributed to script output,
        // not to a person.
        processChangesAndPublishOperations(changes, User.LOG_OUTPUT);
    }

    private void processChangesAndPublishOperations(Changes changes, User user) {
        // Interceptors, then persistence and post-start actions, then events; gates are completed
        // last, so they see the stored and published state.
        publishBeforeEvents(changes);
        processChanges(changes, user);
        publishAfterEvents(changes);

        completeDependentGates(changes);
    }

    private void processChanges(Changes changes, User user) {
        // Tasks are backed up before updates are written, and post-start actions run only after
        // all persistence in this method is done.
        taskBackup.backupTasks(changes.getTasksToBackup());
        updateCommentAndAttach(changes, user);
        executePostStartActions(changes);
    }

    private void decorateWithMetadata(Release release) {
        // Loads both blackout and global-variable metadata onto the release in place.
        decoratorService.decorate(release, Arrays.asList(BLACKOUT(), GLOBAL_VARIABLES()));
    }

    @Override
    public void visit(ExecuteTaskAction action) {
        // Visitor callback from executePostStartActions for actions that run a task.
        executeTask(action.task());
    }

    @Override
    public void visit(ExecutePreconditionAction action) {
        // Visitor callback from executePostStartActions for actions that evaluate a task's
        // precondition.
        executePrecondition(action.task());
    }
}
