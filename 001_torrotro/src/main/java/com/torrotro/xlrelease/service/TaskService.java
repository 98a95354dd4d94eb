/*
 * Manages release tasks: finding them (live, or from the archive), creating, copying, moving,
 * updating and deleting them, and driving status changes such as complete, skip, fail, abort,
 * retry, reopen and start. Most mutating paths follow the same order. They load the task through
 * findById, which decorates its release. They run access, permission and state checks, then change
 * the in-memory release or container. Then they persist through TaskRepository and publish an
 * event on the event bus. Status changes are handed to ExecutionService after local validation.
 * Bulk variants run the single-task method for each id and return only the ids that did not throw.
 * Task updaters are registered once per concrete task class and looked up with a fallback to the
 * updater for Task itself.
 */
package com.torrotro.xlrelease.service;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.api.internal.InternalMetadataDecoratorService;
import com.torrotro.xlrelease.api.internal.ReleaseGlobalVariablesDecorator;
import com.torrotro.xlrelease.domain.Attachment;
import com.torrotro.xlrelease.domain.BaseScriptTask;
import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.domain.CreateReleaseTask;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.ParallelGroup;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.PlanItem;
import com.torrotro.xlrelease.domain.PythonScript;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.ScriptTask;
import com.torrotro.xlrelease.domain.SequentialGroup;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.TaskContainer;
import com.torrotro.xlrelease.domain.TaskGroup;
import com.torrotro.xlrelease.domain.events.TaskCopiedEvent;
import com.torrotro.xlrelease.domain.events.TaskCreatedEvent;
import com.torrotro.xlrelease.domain.events.TaskCreatedOrTypeChangedEvent;
import com.torrotro.xlrelease.domain.events.TaskDeletedEvent;
import com.torrotro.xlrelease.domain.events.TaskDueSoonEvent;
import com.torrotro.xlrelease.domain.events.TaskMovedEvent;
import com.torrotro.xlrelease.domain.events.TaskOverdueEvent;
import com.torrotro.xlrelease.domain.events.TaskUpdatedEvent;
import com.torrotro.xlrelease.domain.events.XLReleaseEvent;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.domain.tasks.TaskUpdater;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.TaskRepository;
import com.torrotro.xlrelease.repository.query.TaskBasicData;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.variable.VariablePersistenceHelper;
import com.torrotro.xlrelease.views.MovementIndexes;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;
import static com.google.common.base.Strings.isNullOrEmpty;
import static com.torrotro.xlrelease.domain.status.TaskStatus.COMPLETED;
import static com.torrotro.xlrelease.domain.status.TaskStatus.COMPLETED_IN_ADVANCE;
import static com.torrotro.xlrelease.domain.status.TaskStatus.SKIPPED;
import static com.torrotro.xlrelease.domain.status.TaskStatus.SKIPPED_IN_ADVANCE;
import static com.torrotro.xlrelease.repository.CiCloneHelper.cloneCi;
import static com.torrotro.xlrelease.repository.CiHelper.rewriteWithNewId;
import static com.torrotro.xlrelease.repository.Ids.isPhaseId;
import static com.torrotro.xlrelease.repository.Ids.releaseIdFrom;
import static com.torrotro.xlrelease.user.User.AUTHENTICATED_USER;
import static java.util.Collections.singletonList;
import static java.util.stream.Collectors.toList;

/**
 * Spring service whose collaborators come through the constructor, while the per-type task
 * updaters are injected separately through setTaskUpdaters.
 */
@Service
public class TaskService {

    private TaskRepository taskRepository;
    private ExecutionService executionService;
    private ReleaseService releaseService;
    private CommentService commentService;
    private PermissionChecker permissions;
    private TaskAccessService taskAccessService;
    private TaskTypeConversion taskTypeConversionService;
    private TeamService teamService;
    private InternalMetadataDecoratorService decoratorService;
    private CiIdService ciIdService;
    /**
     * Used only by findByIdIncludingArchived, to look up tasks that are no longer in the live
     * repository.
     */
    private ArchivingService archivingService;
    private XLReleaseEventBus eventBus;

    /**
     * Used only by findContainerById, to resolve container ids that are phase ids.
     */
    private PhaseService phaseService;

    /**
     * Used only by populateCIReference, to fill required Configuration inputs of custom script
     * tasks.
     */
    private ConfigurationRepository configurationRepository;

    // Maps 'TaskType' class to 'TaskUpdater' (which has generic type parameter extending 'Task': '<T extends Task>')
    private Map<Class<? extends Task>, TaskUpdater> taskUpdatersPerType = new HashMap<>();

    /**
     * Only stores each collaborator; no lookups or validation happen at construction time.
     */
    @Autowired
    public TaskService(
            TaskRepository taskRepository, ExecutionService executionService, ReleaseService releaseService, CommentService commentService,
            PermissionChecker permissions, TaskAccessService taskAccessService, TaskTypeConversion taskTypeConversionService,
            TeamService teamService, InternalMetadataDecoratorService decoratorService, CiIdService ciIdService,
            ArchivingService archivingService, XLReleaseEventBus eventBus, PhaseService phaseService, ConfigurationRepository configurationRepository) {
        this.taskRepository = taskRepository;
        this.executionService = executionService;
        this.releaseService = releaseService;
        this.commentService = commentService;
        this.permissions = permissions;
        this.taskAccessService = taskAccessService;
        this.taskTypeConversionService = taskTypeConversionService;
        this.teamService = teamService;
        this.decoratorService = decoratorService;
        this.ciIdService = ciIdService;
        this.archivingService = archivingService;
        this.eventBus = eventBus;
        this.phaseService = phaseService;
        this.configurationRepository = configurationRepository;
    }

    /**
     * Builds the class-to-updater map from every TaskUpdater bean. Keys are the exact classes from
     * getTaskClass, so an updater for Task and one for ScriptTask give two separate entries. A
     * second updater for ScriptTask throws IllegalStateException, and any updaters already
     * processed stay in the map.
     */
    @Autowired
    public void setTaskUpdaters(List<? extends TaskUpdater> taskUpdaters) {
        taskUpdaters.forEach(updater -> {
            // 'taskType' must be subclass of 'Task' class
            Class<? extends Task> taskType = updater.getTaskClass();
            // Duplicates fail fast; otherwise a later put would silently replace the first updater
            // for that class.
            if (taskUpdatersPerType.containsKey(taskType)) {
                throw new IllegalStateException(String.format(
                        "Two updaters are registered for the same task type %s: %s and %s",
                        taskType, taskUpdatersPerType.get(taskType), updater));
            }
            taskUpdatersPerType.put(taskType, updater);
        });
    }

    /**
     * Plain repository load with no team or global-variable decoration; for callers that do not
     * need either on the release.
     */
    @Timed
    public Task getTaskWithoutDecoration(String taskId) {
        return taskRepository.findById(taskId);
    }

    /**
     * The generic T is taken from the caller's expected type and is not checked here. The return
     * values of both decoration calls are ignored, so they act on the release reached through the
     * task. Later calls to task.getRelease() in the same request therefore see effective teams and
     * global variables.
     */
    @Timed
    public <T extends Task> T findById(String taskId) {
        T task = taskRepository.findById(taskId);
        teamService.decorateWithEffectiveTeams(task.getRelease());
        decoratorService.decorate(task.getRelease(), singletonList(ReleaseGlobalVariablesDecorator.GLOBAL_VARIABLES()));
        return task;
    }

    /**
     * Each id is resolved on its own; an exception from any single lookup propagates and aborts
     * the whole list, unlike the bulk action methods.
     */
    @Timed
    public List<Task> findById(List<String> taskIds) {
        return taskIds.stream().map(this::<Task>findById).collect(toList());
    }

    /**
     * Ids that exist neither live nor archived raise NotFoundException and abort the whole list.
     */
    @Timed
    public List<Task> findByIdIncludingArchived(List<String> taskIds) {
        return  taskIds.stream().map(this::findByIdIncludingArchived).collect(toList());
    }

    /**
     * An empty id list returns at once, without a repository query.
     */
    @Timed
    public List<TaskBasicData> findTasksForPolling(List<String> taskIds){
        if(taskIds.isEmpty()){
            return Collections.emptyList();
        }
        return taskRepository.findTasksForPolling(taskIds);
    }

    /**
     * Lookup order is live repository first, then archive, then NotFoundException. Archived tasks
     * get only the global-variables decoration, not effective teams.
     */
    @Timed
    public Task findByIdIncludingArchived(String taskId) {
        if (exists(taskId)) {
            return findById(taskId);
        } else if (archivingService.exists(taskId)) {
            Task task = archivingService.getTask(taskId);
            decoratorService.decorate(task.getRelease(), singletonList(ReleaseGlobalVariablesDecorator.GLOBAL_VARIABLES()));
            return task;
        } else {
            throw new NotFoundException(String.format("Task [%s] does not exist in the repository or archive", taskId));
        }
    }

    /**
     * Delegates id generation to CiIdService, scoped under the given parent id (a phase or task
     * group id).
     */
    @Timed
    public String getUniqueId(String parent) {
        return ciIdService.getUniqueId(Type.valueOf(Task.class), parent);
    }

    @Timed
    public boolean exists(String taskId) {
        return taskRepository.exists(taskId);
    }

    /**
     * A null position makes addToContainerAtPosition append the task at the end of the container.
     */
    @Timed
    public Task create(String containerId, Task task) {
        return create(containerId, task, null);
    }

    /**
     * Resolves the container through findContainerById, so the id must be a phase or a task group,
     * and publishes a TaskCreatedEvent.
     */
    @Timed
    public Task create(String containerId, Task task, Integer position) {
        TaskContainer container = findContainerById(containerId);
        return create(container, null, task, position, TaskCreatedEvent::new);
    }

    /**
     * Order matters: access and container checks run before anything is mutated. The task is then
     * attached so task.getContainer() is set before id generation reads it. A non-null
     * generatedTaskId is only tested here and never assigned. The caller must already have put
     * that id on the task, as copyTask does with rewriteWithNewId.
     */
    @Timed
    public Task create(TaskContainer taskContainer, @Nullable String generatedTaskId, Task task, Integer position, Function<Task, TaskCreatedOrTypeChangedEvent> eventBuilder) {
        taskAccessService.checkIfAuthenticatedUserCanUseTask(task);
        checkContainerConditionsForAdding(taskContainer, position);
        addToContainerAtPosition(taskContainer, task, position);
        // A fresh id is generated only when the caller did not supply one.
        if (generatedTaskId == null) {
            task.setId(getUniqueId(task.getContainer().getId()));
        }
        return createTask(task, eventBuilder);
    }


    /**
     * Loads the stored task, checks permissions only for fields that actually change, applies the
     * type-specific updater, then persists the task and the release flag together. It publishes an
     * event with before and after states and returns a freshly loaded copy.
     */
    @Timed
    public Task updateTaskWith(String taskId, Task updated) {
        // The incoming payload must carry a flag status even when the flag is not being changed.
        checkArgument(updated.getFlagStatus() != null, "Flag status is required.");

        //User with no project access or task access should not be able to update the task
        taskAccessService.checkIfAuthenticatedUserCanUseTask(updated);
        Task task = findById(taskId);

        // These differences are taken against the stored task before any mutation, so each extra
        // permission check runs only when its field really changes.
        boolean ownerHasBeenReassigned = updated.ownerHasBeenReassigned(task);
        boolean teamHasBeenReassigned = updated.teamHasBeenReassigned(task);
        boolean delayDuringBlackoutHasChanged = updated.delayDuringBlackoutHasChanged(task);
        if (ownerHasBeenReassigned) {
            permissions.checkReassignTaskToUser(task, updated.getOwner());
        }
        if (teamHasBeenReassigned) {
            permissions.checkReassignTaskPermission(task.getRelease());
        }
        if (delayDuringBlackoutHasChanged) {
            permissions.checkEditBlackoutPermission(task.getRelease());
        }

        // Rejects updates to tasks that are no longer updatable, whatever fields changed.
        checkTaskIsUpdatable(task);

        //FIXME check if the scheduled start date has changed for delayed pending task?
        checkArgument(isScheduledStartDateUpdatable(task, updated),
                "Can't update scheduled start date of task '%s' that is neither planned or pending", task.getTitle());

        // The updater is chosen by the concrete class of the stored task, not of the payload, with
        // a fallback to the generic Task updater.
        TaskUpdater taskUpdater = getTaskUpdater(task.getClass());
        checkArgument(
                null != taskUpdater,
                "Cannot update task because there is no updater defined for task type '%s'", task.getType().toString());

        //Keep a copy of the original task for the update event
        Task original = cloneCi(task);

        // The updater copies fields from the payload into the loaded task. Variables are then
        // rescanned before persisting, so the saved release includes whatever the scan adds.
        taskUpdater.update(task, updated);
        VariablePersistenceHelper.scanAndBuildNewVariables(task.getRelease(), task, ciIdService);

        Release release = task.getRelease();
        // The release flag is recomputed because the task flag may have changed. Task and release
        // are then written in one repository call.
        release.updateRealFlagStatus();
        taskRepository.updateTaskAndReleaseFlagStatus(task, release);

        // The event carries the clone made before the update and the mutated instance.
        eventBus.publish(new TaskUpdatedEvent(original, task));

        //Return a freshly fetched version of the updated task
        return findById(original.getId());
    }

    /**
     * The raw load is used only for the access check; the conversion service then switches the
     * type by id.
     */
    @Timed
    public Task changeTaskType(String taskId, Type newTaskType) {
        Task existingTask = taskRepository.findById(taskId);
        taskAccessService.checkIfAuthenticatedUserCanUseTask(existingTask);
        return taskTypeConversionService.changeActiveTaskType(taskId, newTaskType);
    }

    /**
     * A planned task is completed in advance. That needs an owner or team, a non-automated task
     * and a release in progress. Any other task must be in progress, manual, assigned and not a
     * group. The task is reloaded so the caller sees the state after the change.
     */
    @Timed
    public Task completeTask(String taskId, String commentText) {
        Task task = findById(taskId);
        Release release = task.getRelease();
        if (task.isPlanned()) {
            checkIsStatusCompletableInAdvance(task);
            checkReleaseIsInProgress(task.getRelease());
            executionService.markTaskAsDone(release, COMPLETED_IN_ADVANCE, taskId, commentText, AUTHENTICATED_USER);
        } else {
            checkIsStatusUpdatable(task, "complete");

            executionService.markTaskAsDone(release, COMPLETED, taskId, commentText, AUTHENTICATED_USER);
        }

        return findById(taskId);
    }

    /**
     * Returns only the ids that completed. For example, ["a","b"] where b is not in progress gives
     * ["a"].
     */
    @Timed
    public List<String> completeTasks(List<String> taskIds, String commentText) {
        return executeBulkActionSilently(taskIds, taskId -> {
            return completeTask(taskId, commentText);
        });
    }

    /**
     * The comment is mandatory only on the normal skip path; skipping a planned task in advance
     * accepts an empty comment.
     */
    @Timed
    public Task skipTask(String taskId, String commentText) {
        Task task = findById(taskId);
        Release release = task.getRelease();
        if (task.isPlanned()) {
            checkIsTaskSkippableInAdvance(task);
            checkReleaseIsInProgress(task.getRelease());
            executionService.markTaskAsDone(release, SKIPPED_IN_ADVANCE, taskId, commentText, AUTHENTICATED_USER);
        } else {
            // The task is loaded again here rather than reusing the instance from the start of the
            // method.
            checkIsTaskSkippable(findById(taskId));
            checkArgument(!isNullOrEmpty(commentText), "Comment is mandatory when skipping a task.");
            executionService.markTaskAsDone(release, SKIPPED, taskId, commentText, AUTHENTICATED_USER);
        }
        return findById(taskId);
    }

    @Timed
    public List<String> skipTasks(List<String> taskIds, String commentText) {
        // The ids are processed in reverse: [t1,t2,t3] runs t3, then t2, then t1. The returned
        // successful ids follow that reversed order.
        return executeBulkActionSilently(Lists.reverse(taskIds), taskId -> {
            return skipTask(taskId, commentText);
        });
    }

    /**
     * Script and custom script tasks are rejected because they can only be aborted. Unlike most
     * transitions, the instance loaded before the change is returned rather than a reloaded one.
     */
    @Timed
    public Task failTask(String taskId, String commentText) {
        checkArgument(!isNullOrEmpty(commentText), "Comment is mandatory when failing a task.");
        Task task = findById(taskId);
        checkArgument(!isScriptOrCustomScriptTask(task), "Script tasks can't be failed, they can be aborted");
        checkIsStatusUpdatable(task, "fail");
        executionService.fail(task, commentText, AUTHENTICATED_USER, task.getRelease());
        return task;
    }

    @Timed
    public List<String> failTasks(List<String> taskIds, String commentText) {
        return executeBulkActionSilently(taskIds, taskId -> {
            return failTask(taskId, commentText);
        });
    }

    /**
     * Allowed for a running BaseScriptTask, or for a task that is not in progress but is
     * evaluating its precondition.
     */
    @Timed
    public Task abortTask(String taskId, String commentText) {
        checkArgument(!isNullOrEmpty(commentText), "Comment is mandatory when aborting a task.");
        Task task = findById(taskId);
        checkCanTaskBeAborted(task);
        executionService.abortTask(task, commentText);
        return findById(taskId);
    }

    @Timed
    public List<String> abortTasks(List<String> taskIds, String commentText) {
        return executeBulkActionSilently(taskIds, taskId -> {
            return abortTask(taskId, commentText);
        });
    }

    @Timed
    public List<String> reopenTasks(List<String> taskIds, String commentText) {
        return executeBulkActionSilently(taskIds, taskId -> {
            return reopenTask(taskId, commentText);
        });
    }

    /**
     * Only tasks completed or skipped in advance can be reopened, and only while their release is
     * in progress.
     */
    @Timed
    public Task reopenTask(String taskId, String commentText) {
        checkArgument(!isNullOrEmpty(commentText), "Comment is mandatory when starting a pending task.");
        Task task = findById(taskId);
        checkCanTaskBeReopen(task);
        executionService.reopenTask(task, commentText);
        return findById(taskId);
    }

    /**
     * Needs a failed task that is automated or assigned; task groups must also report
     * isSkippableOrRetriable. The pre-retry instance is returned.
     */
    @Timed
    public Task retryTask(String taskId, String commentText) {
        checkArgument(!isNullOrEmpty(commentText), "Comment is mandatory when retrying a task.");
        Task task = findById(taskId);
        checkCanTaskBeRetried(task);
        executionService.retry(task, commentText);
        return task;
    }

    @Timed
    public List<String> retryTasks(List<String> taskIds, String commentText) {
        return executeBulkActionSilently(taskIds, taskId -> {
            return retryTask(taskId, commentText);
        });
    }

    /**
     * Only the comment is validated here; status checks for the pending task are left to
     * ExecutionService.
     */
    @Timed
    public Task startPendingTask(String taskId, String commentText) {
        checkArgument(!isNullOrEmpty(commentText), "Comment is mandatory when starting a pending task.");
        Task task = findById(taskId);
        executionService.startPendingTask(taskId, task.getRelease(), commentText, AUTHENTICATED_USER);
        return findById(taskId);
    }

    /**
     * Delegates directly, with no access or comment check in this class.
     */
    @Timed
    public Task startWithInput(String taskId, List<Variable> variables) {
        return executionService.startWithInput(taskId, variables);
    }

    /**
     * A blank comment is rejected before CommentService is called.
     */
    @Timed
    public Comment addComment(String taskId, String commentText) {
        checkArgument(!isNullOrEmpty(commentText), "A commentText is required.");
        return commentService.create(taskId, commentText, AUTHENTICATED_USER, true);
    }

    @Timed
    public List<String> addComments(List<String> taskIds, String commentText) {
        return executeBulkActionSilently(taskIds, taskId -> {
            return addComment(taskId, commentText);
        });
    }


    /**
     * Does nothing when the team is unchanged, using null-safe equality. A bulk reassignment that
     * keeps the same team therefore does not fail on tasks that are no longer updatable.
     */
    @Timed
    public void applyNewTeam(String newTeam, Task task) {
        String previousTeam = task.getTeam();
        if (!Objects.equal(newTeam, previousTeam)) {
            checkTaskIsUpdatable(task);
            Task original = cloneCi(task);
            task.setTeam(newTeam);
            taskRepository.update(task);
            eventBus.publish(new TaskUpdatedEvent(original, task));
        }
    }

    /**
     * Uses the undecorated load and no permission check in this class. It returns the same
     * instance that applyNewOwner mutated.
     */
    @Timed
    public Task reassignToOwner(String taskId, String newOwner) {
        Task task = taskRepository.findById(taskId);
        applyNewOwner(newOwner, task);
        return task;
    }

    /**
     * The team is applied before the owner, and each step loads the task itself. If the team step
     * throws, the owner is left unchanged and the id is omitted. If the owner step throws after
     * the team was saved, the team change stays while the id is still omitted.
     */
    @Timed
    public List<String> reassignTasks(List<String> taskIds, String newTeam, String newOwner) {
        return executeBulkActionSilently(taskIds, taskId -> {
            applyNewTeam(newTeam, taskRepository.findById(taskId));
            reassignToOwner(taskId, newOwner);
            return null;
        });
    }

    /**
     * Each id is deleted through delete, so only planned tasks succeed and appear in the result.
     */
    @Timed
    public List<String> deleteTasks(List<String> taskIds) {
        return executeBulkActionSilently(taskIds, taskId -> {
            delete(taskId);
            return null;
        });
    }

    /**
     * The release model is changed first so the flag status is recomputed without this task. The
     * deletion is then persisted and announced.
     */
    @Timed
    public void delete(String taskId) {
        Task task = findById(taskId);
        checkArgument(task.isPlanned(), "Only planned tasks can be deleted. Task '%s' is %s.", task.getTitle(), task.getStatus());

        Release release = task.getRelease();
        release.deleteTask(task);
        release.updateRealFlagStatus();

        taskRepository.delete(task);

        eventBus.publish(new TaskDeletedEvent(task));
    }

    /**
     * Uses the raw load; a null task becomes IllegalArgumentException rather than a
     * NullPointerException.
     */
    @Timed
    public List<Attachment> getAttachments(String taskId) {
        Task task = taskRepository.findById(taskId);
        checkArgument(task != null, "Task not found for taskId " + taskId);

        return task.getAttachments();
    }

    /**
     * The upper bound of the position is checked here and the lower bound in the private copyTask.
     * A container with 3 tasks accepts 0 to 3, and 3 appends.
     */
    @Timed
    public Task copyTask(String taskToCopyId, String targetContainerId, int targetPosition) {
        checkArgument(StringUtils.isNotEmpty(taskToCopyId), "Id of task to copy must be provided");
        checkArgument(StringUtils.isNotEmpty(targetContainerId), "Target container id must be provided");

        Task taskToCopy = findById(taskToCopyId);
        TaskContainer taskContainer = findContainerById(targetContainerId);
        checkArgument(targetPosition <= taskContainer.getTasks().size(),
                "Target position must be between 0 and %s.", taskContainer.getTasks().size());

        return copyTask(taskToCopy, taskContainer, targetPosition);
    }

    /**
     * The event is published before the overdue flag is set and saved; applyNewOwner clears that
     * flag again.
     */
    @Timed
    public void notifyOverdueTask(Task task) {
        eventBus.publish(new TaskOverdueEvent(task));
        task.setOverdueNotified(true);
        taskRepository.update(task);
    }

    /**
     * Same order as notifyOverdueTask, for the due-soon flag.
     */
    @Timed
    public void notifyTaskDueSoon(Task task) {
        eventBus.publish(new TaskDueSoonEvent(task));
        task.setDueSoonNotified(true);
        taskRepository.update(task);
    }

    /**
     * Places the copy right after the original, so a task at index 2 gets its copy at index 3. The
     * index comes from indexOf, so it depends on Task equality.
     */
    @Timed
    public Task duplicateTask(String originTaskId) {
        Task taskToCopy = findById(originTaskId);
        TaskContainer container = taskToCopy.getContainer();
        int targetPosition = container.getTasks().indexOf(taskToCopy) + 1;

        return copyTask(taskToCopy, container, targetPosition);
    }

    /**
     * Chooses between an in-place reorder and a move that gives the task a new id, by comparing
     * the origin and target container ids.
     */
    @Timed
    public Task moveTask(MovementIndexes movementIndexes) {
        if (isTaskMovedWithinSameContainer(movementIndexes)) {
            return moveTaskWithinContainer(movementIndexes.getOriginContainerId(), movementIndexes.getOriginIndex(),
                    movementIndexes.getTargetIndex());
        } else {
            return moveTaskBetweenContainers(movementIndexes.getOriginContainerId(), movementIndexes.getOriginIndex(),
                    movementIndexes.getTargetContainerId(), movementIndexes.getTargetIndex());
        }
    }

    @Timed
    public String getTitle(String id) {
        return taskRepository.getTitle(id);
    }

    /**
     * Does nothing when the owner is unchanged. Otherwise it clears the overdue and due-soon flags
     * set by notifyOverdueTask and notifyTaskDueSoon, rescans variables, saves and publishes the
     * before and after states.
     */
    private void applyNewOwner(String newOwner, Task task) {
        String previousOwner = task.getOwner();
        if (!Objects.equal(newOwner, previousOwner)) {
            checkTaskIsUpdatable(task);
            Task original = cloneCi(task);
            task.setOwner(newOwner);
            task.setOverdueNotified(false);
            task.setDueSoonNotified(false);
            VariablePersistenceHelper.scanAndBuildNewVariables(task.getRelease(), task, ciIdService);
            taskRepository.update(task);
            eventBus.publish(new TaskUpdatedEvent(original, task));
        }
    }

    /**
     * The task keeps its id because its container does not change. The target index applies to the
     * list after removal: in [A,B,C], moving index 0 to 2 gives [B,C] and then [B,C,A]. The
     * container is cast to PlanItem for the updatable check.
     */
    private Task moveTaskWithinContainer(String containerId, Integer originIndex, Integer targetIndex) {
        TaskContainer taskContainer = findContainerById(containerId);
        final List<Task> tasks = taskContainer.getTasks();
        Task taskToMove = tasks.get(originIndex);

        checkArgument(((PlanItem) taskContainer).isUpdatable() && taskToMove.isMovable(),
                "Only planned and completed in advance tasks can be moved");

        tasks.remove(taskToMove);
        tasks.add(targetIndex, taskToMove);

        Task savedTask = taskRepository.moveTask(taskToMove, taskToMove, taskContainer, taskContainer);

        eventBus.publish(new TaskMovedEvent(savedTask, originIndex, targetIndex, containerId, containerId));
        return savedTask;
    }

    private boolean isTaskMovedWithinSameContainer(MovementIndexes movementIndexes) {
        return movementIndexes.getOriginContainerId().equals(movementIndexes.getTargetContainerId());
    }

    /**
     * Both containers are resolved from the single release loaded from the origin container id, so
     * the target is looked up in that same release.
     */
    private Task moveTaskBetweenContainers(String originContainerId, Integer originIndex, String targetContainerId,
                                           Integer targetIndex) {
        Release release = releaseService.findById(releaseIdFrom(originContainerId));

        TaskContainer originContainer = getTaskContainer(release, originContainerId);
        TaskContainer targetContainer = getTaskContainer(release, targetContainerId);

        final List<Task> originContainerTasks = originContainer.getTasks();
        Task taskToMove = originContainerTasks.get(originIndex);

        checkArgument(taskToMove.isMovable()
                        && ((PlanItem) originContainer).isUpdatable() && ((PlanItem) targetContainer).isUpdatable(),
                "Only planned and completed in advance tasks can be moved");

        // The moved task needs a new id under the target container, so a clone is rewritten with
        // it instead of moving the original instance.
        String newId = getUniqueId(targetContainer.getId());
        Task movedTask = cloneCi(taskToMove);
        rewriteWithNewId(movedTask, newId);

        // The original is removed and the clone inserted, and the repository receives both so it
        // can handle the old and the new id.
        originContainer.getTasks().remove(taskToMove);
        targetContainer.addTask(movedTask, targetIndex);

        // The container link is set after insertion so the clone points at its new parent.
        movedTask.setContainer(targetContainer);

        Task savedTask = taskRepository.moveTask(taskToMove, movedTask, originContainer, targetContainer);

        eventBus.publish(new TaskMovedEvent(
                savedTask, originIndex, targetIndex, originContainerId, targetContainerId
        ));
        return savedTask;
    }

    /**
     * A phase id resolves to a phase; any other id is read as a task in the release and cast to
     * TaskContainer.
     */
    private TaskContainer getTaskContainer(Release release, String containerId) {
        return isPhaseId(containerId) ? release.getPhase(containerId) : ((TaskContainer) release.getTask(containerId));
    }

    /**
     * The copy keeps every field of the source, gets " (copy)" added to its title (so "Deploy"
     * becomes "Deploy (copy)") and is reset to planned. Its new id is written in before create,
     * which therefore keeps that id and publishes a TaskCopiedEvent.
     */
    private Task copyTask(Task taskToCopy, TaskContainer taskContainer, int targetPosition) {
        boolean isInProgressParallelGroup = taskContainer instanceof ParallelGroup && ((ParallelGroup) taskContainer).isInProgress();
        boolean isUpdatableOrDoneInAdvance = taskToCopy.isUpdatable() || taskToCopy.isDoneInAdvance();

        checkArgument(!isInProgressParallelGroup, "Can't copy task within \'in progress\' parallel group.");
        checkArgument(isUpdatableOrDoneInAdvance, "Can't copy task \'%s\' because it is %s.", taskToCopy.getTitle(), taskToCopy.getStatus());
        checkArgument(targetPosition >= 0, "Target position must be greater or equal to 0.");

        String newTaskId = getUniqueId(taskContainer.getId());
        Task copiedTaskTemplate = cloneCi(taskToCopy);
        copiedTaskTemplate.setTitle(copiedTaskTemplate.getTitle() + " (copy)");
        copiedTaskTemplate.resetToPlanned();

        rewriteWithNewId(copiedTaskTemplate, newTaskId);
        return create(taskContainer, newTaskId, copiedTaskTemplate, targetPosition, TaskCopiedEvent::new);
    }


    private boolean isScriptOrCustomScriptTask(Task task) {
        return task instanceof ScriptTask || task instanceof CustomScriptTask;
    }

    /**
     * Allows in-progress, manual tasks that have an owner or team; task groups are always refused.
     */
    private void checkIsStatusUpdatable(Task task, String action) {
        if (!canUpdateInProgressStatus(task)) {
            throw new IllegalArgumentException("You can not " + action + " a task that is : not in progress, automated, or unassigned");
        }

        if (task.isTaskGroup()) {
            throw new IllegalArgumentException("You can not " + action + " a task group");
        }
    }

    /**
     * Needs a planned task with an owner or team whose "automated" property is false.
     */
    private void checkIsStatusCompletableInAdvance(Task task) {
        boolean isAutomated = task.getProperty("automated");
        if (canUpdatePlannedStatus(task) && !isAutomated) {
            return;
        }

        throw new IllegalArgumentException("You can not complete in advance a task that is : not planned or unassigned or automated");
    }

    /**
     * Allowed from in progress (manual and assigned) or from failed (automated or assigned); task
     * groups must also be skippable or retriable.
     */
    private void checkIsTaskSkippable(Task task) {
        if (!canUpdateInProgressStatus(task) && !canUpdateFailedStatus(task)) {
            throw new IllegalArgumentException("You can not skip a task that is : (in progress and automated or unassigned) or (failed and not automated or unassigned)");
        }

        if (task.isTaskGroup() && !((TaskGroup) task).isSkippableOrRetriable()) {
            throw new IllegalArgumentException("You can not skip this task group");
        }
    }

    /**
     * Needs only planned status with an owner or team; automation is not checked, unlike
     * completing in advance.
     */
    private void checkIsTaskSkippableInAdvance(Task task) {
        if (!canUpdatePlannedStatus(task)) {
            throw new IllegalArgumentException("You can not skip in advance a task that is : not planned or unassigned");
        }
    }

    /**
     * Failed status is required, and task groups must also be skippable or retriable.
     */
    private void checkCanTaskBeRetried(Task task) {
        if (!canUpdateFailedStatus(task)) {
            throw new IllegalArgumentException("You can not retry a task that is : failed and not automated or unassigned");
        }
        if (task instanceof TaskGroup) {
            if (!((TaskGroup) task).isSkippableOrRetriable()) {
                throw new IllegalArgumentException("You can not retry this task group");
            }
        }
    }

    /**
     * The release must be in progress, so this raises IllegalStateException rather than
     * IllegalArgumentException.
     */
    private void checkCanTaskBeReopen(Task task) {
        if (!task.isDoneInAdvance()) {
            throw new IllegalArgumentException("You can not reopen a task that is not done in advance");
        }

        Release release = task.getRelease();
        checkReleaseIsInProgress(release);
    }

    /**
     * Running tasks must be BaseScriptTask instances. Tasks that are not running must be
     * evaluating a precondition.
     */
    private void checkCanTaskBeAborted(Task task) {
        if (task.isInProgress()) {
            checkArgument(task instanceof BaseScriptTask, "When a task in running, only ScriptTask or CustomScriptTask may be cancelled");
        } else {
            checkArgument(task.isPreconditionInProgress(), "Only task currently evaluating a precondition may be cancelled");
        }
    }

    /**
     * True only for an in-progress, non-automated task that has an owner or a team.
     */
    private boolean canUpdateInProgressStatus(Task task) {
        return task.isInProgress() && !task.isAutomated() && (task.hasOwner() || task.hasTeam());
    }

    /**
     * True for a planned task with an owner or a team; automation is not considered.
     */
    private boolean canUpdatePlannedStatus(Task task) {
        return task.isPlanned() && (task.hasOwner() || task.hasTeam());
    }

    /**
     * A failed automated task qualifies even with no owner or team.
     */
    private boolean canUpdateFailedStatus(Task task) {
        Boolean isAutomated = task.getProperty("automated");
        return task.isFailed() && (isAutomated || task.hasOwner() || task.hasTeam());
    }

    /**
     * checkState raises IllegalStateException, unlike the argument checks elsewhere in this class.
     */
    private void checkReleaseIsInProgress(Release release) {
        checkState(release.isInProgress(), "The release '%s' must be in progress.", release.getTitle());
    }

    // Runs the action for each task and returns the ids for which it succeeded
    private List<String> executeBulkActionSilently(List<String> taskIds, Function<String, ?> action) {
        // The action runs inside the filter, one id at a time in list order. Any Exception marks
        // that id as failed and is dropped, while Errors still propagate. The action's return
        // value is ignored.
        return taskIds.stream()
                .filter(taskId -> {
                    try {
                        action.apply(taskId);
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                })
                .collect(Collectors.toList());
    }

    /**
     * Raises IllegalArgumentException naming the task's title and status.
     */
    private void checkTaskIsUpdatable(Task task) {
        checkArgument(task.isUpdatable(), "Can't update task '%s' because it is in state %s", task.getTitle(), task.getStatus());
    }

    /**
     * The scheduled start date may change only while the task is planned or pending. Otherwise it
     * must equal the stored value, and two nulls count as equal.
     */
    private boolean isScheduledStartDateUpdatable(Task original, Task updated) {
        return original.isPlanned() || original.isPending() ||
                Objects.equal(original.getScheduledStartDate(), updated.getScheduledStartDate());
    }

    /**
     * Can return null when neither the concrete class nor Task has an updater; updateTaskWith
     * rejects that case.
     */
    private TaskUpdater getTaskUpdater(Class<? extends Task> taskType) {
        // Try to get specialized updater for concrete task type
        TaskUpdater updater = taskUpdatersPerType.get(taskType);

        // Fallback to the generic updater registered for the 'Task' class
        return updater != null ? updater : taskUpdatersPerType.get(Task.class);
    }

    /**
     * Phase ids go to PhaseService. Any other id must load as a TaskGroup, or
     * IllegalArgumentException is thrown.
     */
    private TaskContainer findContainerById(String containerId) {
        if (Ids.isPhaseId(containerId)) {
            return phaseService.findById(containerId);
        } else {
            Task container = findById(containerId);
            if (!(container instanceof TaskGroup)) {
                throw new IllegalArgumentException("Task can only be added to phases or task groups");
            }
            return (TaskGroup) container;
        }
    }

    /**
     * The status is forced to PLANNED whatever the incoming task carried. A custom script task
     * must carry a PythonScript, whose id becomes the task id plus "/PythonScript". Template
     * variable ids of a create-release task are fixed relative to the task id before the general
     * variable scan.
     */
    private Task createTask(Task task, Function<Task, TaskCreatedOrTypeChangedEvent> eventBuilder) {
        task.checkDatesValidity();
        task.setStatus(TaskStatus.PLANNED);

        if (task instanceof CustomScriptTask) {
            PythonScript pythonScript = ((CustomScriptTask) task).getPythonScript();
            checkArgument(pythonScript != null, "Missing pythonScript definition");
            pythonScript.setId(task.getId() + "/" + "PythonScript");
            pythonScript.setCustomScriptTask(((CustomScriptTask) task));
            populateCIReference(pythonScript);
        } else if (task instanceof CreateReleaseTask) {
            List<Variable> variables = ((CreateReleaseTask) task).getTemplateVariables();
            VariablePersistenceHelper.fixUpVariableIds(task.getId(), variables, ciIdService);
        }
        VariablePersistenceHelper.scanAndBuildNewVariables(task.getRelease(), task, ciIdService);
        Task createdTask = taskRepository.create(task);
        // The builder returns a TaskCreatedOrTypeChangedEvent, which is cast to XLReleaseEvent for
        // publishing.
        eventBus.publish((XLReleaseEvent) eventBuilder.apply(createdTask));
        return createdTask;
    }

    // Sets each required, unset CI input property whose type is a subtype of Configuration to the first Configuration of that type.
    private void populateCIReference(PythonScript pythonScript) {
        // Only CI-kind properties that are required and still null are considered; values that are
        // already set are never overwritten.
        for (PropertyDescriptor propertyDescriptor : pythonScript.getInputProperties()) {
            if (propertyDescriptor.getKind() == PropertyKind.CI && propertyDescriptor.isRequired() && propertyDescriptor.get(pythonScript) == null) {
                Type referencedType = propertyDescriptor.getReferencedType();
                if (referencedType.isSubTypeOf(Type.valueOf(Configuration.class))) {
                    // When no configuration of the type exists, the property is explicitly set to
                    // null.
                    Configuration configuration = configurationRepository.findFirstByType(referencedType).orElse(null);
                    propertyDescriptor.set(pythonScript, configuration);
                }
            }
        }
    }

    /**
     * Each container type has its own rule, and any other type passes unchecked. A phase must be
     * updatable, and a position must lie in 0 to size. A task may only be inserted before a
     * planned or done-in-advance task. For example, in a phase of [completed, planned], positions
     * 1 and 2 pass but 0 fails.
     */
    private void checkContainerConditionsForAdding(TaskContainer container, Integer position) {
        final String message = "Can't add a task to the %s '%s' because it is in state %s.";
        if (container instanceof Phase) {
            Phase phase = (Phase) container;
            checkArgument(phase.isUpdatable(), message, "phase", phase.getTitle(), phase.getStatus());
            if (position != null) {
                checkArgument(position >= 0 && position <= phase.getTasks().size(), "Task index out of bounds");
                if (position < phase.getTasks().size()) {
                    Task taskAfterPosition = phase.getTasks().get(position);
                    checkArgument(taskAfterPosition.isPlanned() || taskAfterPosition.isDoneInAdvance(), "Can't add a task before a task that is active or done");
                }
            }
        } else if (container instanceof SequentialGroup) {
            SequentialGroup group = (SequentialGroup) container;
            checkArgument(group.isUpdatable(), message, "sequential group", group.getTitle(), group.getStatus());
        } else if (container instanceof ParallelGroup) {
            ParallelGroup group = (ParallelGroup) container;
            checkArgument(group.getStatus().isOneOf(
                    TaskStatus.PLANNED, TaskStatus.PENDING, TaskStatus.WAITING_FOR_INPUT), message, "parallel group", group.getTitle(), group.getStatus());
        }
    }

    /**
     * A null position appends at the current size; the container link is set after insertion.
     */
    private void addToContainerAtPosition(TaskContainer container, Task task, Integer position) {
        container.addTask(task, position != null ? position : container.getTasks().size());
        task.setContainer(container);
    }
}
