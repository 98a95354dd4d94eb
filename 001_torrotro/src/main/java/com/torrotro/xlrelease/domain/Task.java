/*
 * Holds a task's persisted properties and drives its part of the release flow by changing its
 * status. The flow goes reach, then startPending, then start; start either asks for a precondition
 * run or moves on to startAfterPrecondition, which waits for input or calls run. Retry re-enters
 * at start and startWithInput re-enters at run. Every step records the task in the Changes it is
 * given and asks that Changes for precondition or task execution, leaving the actual script runs
 * to other code. Variable references are substituted at start and again at run, and executionId
 * ties an asynchronous script run to the task's current attempt.
 */
package com.torrotro.xlrelease.domain;

import com.google.common.base.Strings;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.domain.variables.Variable;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;
import static com.torrotro.xlrelease.domain.status.TaskStatus.ABORTED;
import static com.torrotro.xlrelease.domain.status.TaskStatus.FAILED;
import static com.torrotro.xlrelease.domain.status.TaskStatus.IN_PROGRESS;
import static com.torrotro.xlrelease.domain.status.TaskStatus.PENDING;
import static com.torrotro.xlrelease.domain.status.TaskStatus.PLANNED;
import static com.torrotro.xlrelease.domain.status.TaskStatus.PRECONDITION_IN_PROGRESS;
import static com.torrotro.xlrelease.domain.status.TaskStatus.WAITING_FOR_INPUT;

/**
 * A manual task, and the base of every other kind. The flow of its release reaches it, starts it
 * (after its scheduled start date, once its precondition holds and its
 * required variables have values), and ends it when it is completed, skipped, failed or aborted.
 * Its container (phase or task group) is derived from the tree, not stored.
 */
@Metadata(description = "A task that a person does")
public class Task extends PlanItem {

    @Property(required = false, defaultValue = "PLANNED")
    protected TaskStatus status = PLANNED;

    @Property(required = false)
    protected String owner;

    @Property(required = false)
    protected String team;

    @Property(required = false, size = Property.Size.LARGE, description = "Script that decides whether the task runs")
    protected String precondition;

    @Property(required = false)
    protected List<String> tags = new ArrayList<>();

    @Property(required = false, defaultValue = "true")
    protected boolean waitForScheduledStartDate = true;

    @Property(required = false)
    protected boolean delayDuringBlackout;

    @Property(required = false, hidden = true)
    protected boolean postponedDueToBlackout;

    @Property(required = false, hidden = true)
    protected boolean dueSoonNotified;

    @Property(required = false, hidden = true)
    protected Map<String, String> variableMapping = new LinkedHashMap<>();

    @Property(required = false, asContainment = true)
    protected List<Comment> comments = new ArrayList<>();

    @Property(required = false, description = "Attachments of the release that the task uses")
    protected List<Attachment> attachments = new ArrayList<>();

    @Property(required = false, hidden = true)
    protected boolean automated;

    /**
     * fail increases this count and resetToPlanned sets it back to zero; retry leaves it as it is.
     */
    @Property(required = false, hidden = true)
    protected int failuresCount;

    @Property(required = false, hidden = true)
    protected int delayedCount;

    /**
     * Gets a fresh random UUID for each precondition evaluation and each automated run.
     * isStillExecutingScript compares against it so that results from a superseded run can be
     * recognised.
     */
    @Property(required = false, hidden = true)
    protected String executionId;

    @Property(required = false, hidden = true, defaultValue = "32768")
    protected int maxCommentSize = 32768;

    /**
     * This field is not a property, so it is not persisted. It stays null until
     * TaskContainer.addTask or a TaskGroup.getTasks call sets it, and while it is null getRelease
     * and getPhase return null.
     */
    private TaskContainer container;

    /** A new task of the given type; a custom script type gives a custom script task running it. */
    public static Task fromType(String typeName) {
        Type type = Type.valueOf(typeName);
        // A script type is not a Task itself. It is wrapped in a new CustomScriptTask that holds a
        // new instance of the named script type.
        if (type.isSubTypeOf(Type.valueOf(PythonScript.class))) {
            CustomScriptTask task = Type.valueOf(CustomScriptTask.class).getDescriptor().newInstance(null);
            task.setPythonScript(type.getDescriptor().newInstance(null));
            return task;
        }
        // Any other type must be Task or one of its subtypes, otherwise an
        // IllegalArgumentException carries the type name.
        checkArgument(type.equals(Type.valueOf(Task.class)) || type.isSubTypeOf(Type.valueOf(Task.class)), "%s is not a task type", typeName);
        return type.getDescriptor().newInstance(null);
    }

    public TaskContainer getContainer() {
        return container;
    }

    public void setContainer(TaskContainer container) {
        this.container = container;
    }

    public Release getRelease() {
        return container == null ? null : container.getRelease();
    }

    /** The phase that holds the task, through its groups. */
    public Phase getPhase() {
        TaskContainer current = container;
        // Climbs through nested groups; the first container that is not a group is cast to Phase.
        while (current instanceof TaskGroup) {
            current = ((TaskGroup) current).getContainer();
        }
        return (Phase) current;
    }

    public Type getTaskType() {
        return getType();
    }

    public boolean isTaskGroup() {
        return this instanceof TaskGroup;
    }

    public boolean isGate() {
        return this instanceof GateTask;
    }

    public boolean isPlanned() {
        return status == PLANNED;
    }

    public boolean isPending() {
        return status == PENDING;
    }

    public boolean isInProgress() {
        return status == IN_PROGRESS;
    }

    public boolean isFailed() {
        return status == FAILED;
    }

    public boolean isAborted() {
        return status == ABORTED;
    }

    public boolean isPreconditionInProgress() {
        return status == PRECONDITION_IN_PROGRESS;
    }

    public boolean isDoneInAdvance() {
        return status.isDoneInAdvance();
    }

    public boolean isDone() {
        return status.isDone();
    }

    /** Reached by the flow and not ended: running, waiting or failed. */
    public boolean isActive() {
        // FAILED is added here so that a failed task still counts as reached and not ended; abort
        // relies on this to abort failed tasks.
        return status.isActive() || status == FAILED;
    }

    public boolean hasBeenStarted() {
        // A task that was only marked done in advance has not been started, because the flow never
        // ran it.
        return !isPlanned() && !isDoneInAdvance();
    }

    /** Anything but a task that has ended. */
    public boolean isUpdatable() {
        // Both done tasks and aborted tasks are excluded.
        return !status.isDone() && status != ABORTED;
    }

    public boolean isMovable() {
        // Only tasks the flow has not touched may move: planned tasks, or tasks marked done in
        // advance.
        return isPlanned() || isDoneInAdvance();
    }

    public boolean hasOwner() {
        return !Strings.isNullOrEmpty(owner);
    }

    public boolean hasOwner(String username) {
        // A null username gives false even when owner is null, and the comparison is
        // case-sensitive.
        return username != null && username.equals(owner);
    }

    public boolean hasTeam() {
        return !Strings.isNullOrEmpty(team);
    }

    public boolean ownerHasBeenReassigned(Task original) {
        return !Objects.equals(owner, original.getOwner());
    }

    public boolean teamHasBeenReassigned(Task original) {
        return !Objects.equals(team, original.getTeam());
    }

    public boolean delayDuringBlackoutHasChanged(Task original) {
        return delayDuringBlackout != original.isDelayDuringBlackout();
    }

    /** True while the script run with this execution id is still the task's current run. */
    public boolean isStillExecutingScript(String scriptExecutionId) {
        // Both conditions must hold. An id replaced by a newer run, or a task that has since ended
        // or moved to IN_PROGRESS after its precondition, gives false.
        return scriptExecutionId != null && scriptExecutionId.equals(executionId) && (isInProgress() || isPreconditionInProgress());
    }

    /** The release variables that the task refers to. */
    public List<Variable> getReferencedVariables() {
        Release release = getRelease();
        // A detached task has no variables to look up and gives a new empty list.
        if (release == null) {
            return new ArrayList<>();
        }
        // keysIn also walks contained items, so a group's keys include those of its nested tasks.
        Set<String> keys = VariableReferences.keysIn(this);
        // The result follows the release's variable order, and a key with no matching release
        // variable is dropped silently.
        return release.getVariables().stream().filter(variable -> keys.contains(variable.getKey())).collect(Collectors.toList());
    }

    /** The variables that a person may fill in for the task: the referenced ones that require a value. */
    public List<Variable> getInputVariables() {
        return getReferencedVariables().stream().filter(Variable::getRequiresValue).collect(Collectors.toList());
    }

    public void updateComment(Comment original, Comment updated) {
        // Matches on id and replaces only the first match; if no comment matches, nothing changes.
        for (int i = 0; i < comments.size(); i++) {
            if (Objects.equals(comments.get(i).getId(), original.getId())) {
                comments.set(i, updated);
                return;
            }
        }
    }

    public void deleteAttachment(String attachmentId) {
        // Removes every attachment with that id, not just the first one.
        attachments.removeIf(attachment -> Objects.equals(attachment.getId(), attachmentId));
    }

    /** Back to planned, with no trace of an earlier run; used on copies. */
    public void resetToPlanned() {
        // Comments, attachments, owner and the other settings are kept; only the traces of a run
        // are cleared.
        status = PLANNED;
        startDate = null;
        endDate = null;
        executionId = null;
        failuresCount = 0;
        delayedCount = 0;
        postponedDueToBlackout = false;
        overdueNotified = false;
        dueSoonNotified = false;
    }

    /** Completes or skips a planned task in advance; only the task changes. */
    public Changes markAsDone(String taskId, TaskStatus targetStatus) {
        // The checks run in this order: the id must match, the target must be a done-in-advance
        // status, and the task must be planned. The first failure throws before anything changes.
        checkArgument(Objects.equals(taskId, getId()), "Task %s is not %s", getId(), taskId);
        checkArgument(targetStatus.isDoneInAdvance(), "%s is not a status of a task done in advance", targetStatus);
        checkState(isPlanned(), "Task '%s' is %s and cannot be done in advance", title, status);
        Changes changes = new Changes();
        status = targetStatus;
        changes.update(this);
        return changes;
    }

    /** Makes a task done in advance planned again. */
    public Changes reopen() {
        checkState(isDoneInAdvance(), "Task '%s' is %s and cannot be reopened", title, status);
        Changes changes = new Changes();
        status = PLANNED;
        changes.update(this);
        return changes;
    }

    /** Starts a task that waited for input, now that its variables are set. */
    public Changes startWithInput() {
        // Goes straight to run, without checking waitsForInput again; run substitutes the
        // variables a second time, now with the values that were filled in.
        checkState(status == WAITING_FOR_INPUT, "Task '%s' is %s and does not wait for input", title, status);
        Changes changes = new Changes();
        run(changes);
        return changes;
    }

    // The flow. The methods below change this task only; the release walks up its containers.

    /** The flow reaches the task: a task done in advance ends, others start or wait for their date. */
    void reach(Changes changes) {
        // The task is recorded before the branch, so it appears in changes even when it only
        // becomes PENDING.
        changes.update(this);
        if (status.isDoneInAdvance()) {
            // A task done in advance gets its plain done status and an end date, but no start
            // date, because it never ran.
            status = status.withoutInAdvance();
            endDate = new Date();
        } else if (waitForScheduledStartDate && scheduledStartDate != null && scheduledStartDate.after(new Date())) {
            status = PENDING;
        } else {
            startPending(changes);
        }
    }

    /** Starts a pending task (this server holds no blackout periods that could postpone it). */
    void startPending(Changes changes) {
        changes.update(this);
        // The flag is cleared on every start, so it never survives into a running task.
        postponedDueToBlackout = false;
        start(changes);
    }

    /** Starts the task: its precondition is evaluated first when it has one. */
    void start(Changes changes) {
        changes.update(this);
        // Substitution happens before the precondition runs, so the precondition text also sees
        // the variable values.
        replaceVariables();
        startDate = new Date();
        // Clearing the end date matters when start is reached again through retry.
        endDate = null;
        if (!Strings.isNullOrEmpty(precondition)) {
            status = PRECONDITION_IN_PROGRESS;
            // The task stays PRECONDITION_IN_PROGRESS until startAfterPrecondition is called for
            // this execution.
            executionId = UUID.randomUUID().toString();
            changes.executePrecondition(this);
        } else {
            startAfterPrecondition(changes);
        }
    }

    /** Waits for input while a variable it needs has no value; otherwise runs. */
    void startAfterPrecondition(Changes changes) {
        changes.update(this);
        // True when any input variable has an empty value; for a plain task these are the
        // referenced variables that require a value.
        if (waitsForInput()) {
            status = WAITING_FOR_INPUT;
        } else {
            run(changes);
        }
    }

    boolean waitsForInput() {
        return getInputVariables().stream().anyMatch(Variable::isValueEmpty);
    }

    /** In progress; an automated task gets a new execution id and is handed to its executor. */
    void run(Changes changes) {
        changes.update(this);
        // A second substitution picks up the values given while the task waited for input.
        replaceVariables();
        status = IN_PROGRESS;
        // A manual task just stays IN_PROGRESS with no execution id, until someone finishes it.
        if (automated) {
            executionId = UUID.randomUUID().toString();
            changes.executeTask(this);
        }
    }

    /**
     * A task that starts takes the values of the variables it refers to. Passwords stay references,
     * and so do variables that require a value and have none, for which the task waits.
     */
    private void replaceVariables() {
        Release release = getRelease();
        if (release != null) {
            // For example, with env set to "prod" and a required ticket variable left empty,
            // "${env}" becomes "prod" while "${ticket}" stays as written for the input step.
            Map<String, String> values = release.getAllStringVariableValues();
            release.getVariables().stream().filter(variable -> variable.getRequiresValue() && variable.isValueEmpty())
                    .forEach(variable -> values.remove(variable.getKey()));
            VariableReferences.replaceIn(this, values);
        }
    }

    void finish(TaskStatus targetStatus, Changes changes) {
        // There is no status check here; callers decide which transition is valid. The end date is
        // set for any target status.
        changes.update(this);
        status = targetStatus;
        endDate = new Date();
        postponedDueToBlackout = false;
    }

    void fail(Changes changes) {
        // The end date is left unset, because a failed task may still be retried.
        changes.update(this);
        status = FAILED;
        failuresCount++;
    }

    void retry(Changes changes) {
        // Restarting through start means the precondition is evaluated again and a new execution
        // id is drawn.
        checkState(isFailed(), "Task '%s' is %s and cannot be retried", title, status);
        start(changes);
    }

    /** Aborts the task if the flow has reached it and it has not ended. */
    void abort(Changes changes) {
        // Planned tasks and tasks that have ended are not touched and not added to changes.
        if (isActive()) {
            changes.update(this);
            status = ABORTED;
            endDate = new Date();
        }
    }

    public TaskStatus getStatus() {
        return status;
    }

    /**
     * Sets the status directly, with none of the flow's checks, dates or change records.
     */
    public void setStatus(TaskStatus status) {
        this.status = status;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getTeam() {
        return team;
    }

    public void setTeam(String team) {
        this.team = team;
    }

    public String getPrecondition() {
        return precondition;
    }

    public void setPrecondition(String precondition) {
        this.precondition = precondition;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public boolean isWaitForScheduledStartDate() {
        return waitForScheduledStartDate;
    }

    public void setWaitForScheduledStartDate(boolean waitForScheduledStartDate) {
        this.waitForScheduledStartDate = waitForScheduledStartDate;
    }

    public boolean isDelayDuringBlackout() {
        return delayDuringBlackout;
    }

    public void setDelayDuringBlackout(boolean delayDuringBlackout) {
        this.delayDuringBlackout = delayDuringBlackout;
    }

    public boolean isPostponedDueToBlackout() {
        return postponedDueToBlackout;
    }

    public boolean isDueSoonNotified() {
        return dueSoonNotified;
    }

    public void setDueSoonNotified(boolean dueSoonNotified) {
        this.dueSoonNotified = dueSoonNotified;
    }

    public Map<String, String> getVariableMapping() {
        return variableMapping;
    }

    public void setVariableMapping(Map<String, String> variableMapping) {
        this.variableMapping = variableMapping;
    }

    public List<Comment> getComments() {
        return comments;
    }

    public void setComments(List<Comment> comments) {
        this.comments = comments;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<Attachment> attachments) {
        this.attachments = attachments;
    }

    public boolean isAutomated() {
        return automated;
    }

    public int getFailuresCount() {
        return failuresCount;
    }

    public int getDelayedCount() {
        return delayedCount;
    }

    public String getExecutionId() {
        return executionId;
    }

    public int getMaxCommentSize() {
        return maxCommentSize;
    }
}
