/*
 * The base of tasks that contain tasks. Running a group sets it in progress; continueFlow then
 * lets the subclass's runTasks reach child tasks and recomputes the group's status from theirs
 * with statusOf. Finish, retry, abort and reset all cascade to the children, and getTasks re-links
 * each child's container on every call.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.status.TaskStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static com.google.common.base.Preconditions.checkState;

/** A task made of tasks; it is done when its tasks are. */
@Metadata(virtual = true)
public abstract class TaskGroup extends Task implements TaskContainer {

    @Property(required = false, asContainment = true)
    protected List<Task> tasks = new ArrayList<>();

    /** The tasks in order, each with this group as its container. */
    @Override
    public List<Task> getTasks() {
        // Linking on every read keeps the back links right after setTasks or after loading, since
        // neither of those sets them.
        tasks.forEach(task -> task.setContainer(this));
        return tasks;
    }

    public void setTasks(List<Task> tasks) {
        this.tasks = tasks;
    }

    @Override
    public List<PlanItem> getChildren() {
        // A new list is returned, so changing it does not change the group's tasks.
        return new ArrayList<>(getTasks());
    }

    /** A failed group whose tasks have all stopped may be skipped or retried. */
    public boolean isSkippableOrRetriable() {
        return isFailed();
    }

    @Override
    public void resetToPlanned() {
        super.resetToPlanned();
        // The children are reset too, and this recurses through nested groups.
        getTasks().forEach(Task::resetToPlanned);
    }

    /** Runs the tasks that may run now; true when all of them are done. */
    abstract boolean runTasks(Changes changes);

    @Override
    boolean waitsForInput() {
        // Without this override a group would wait for the required variables of its children,
        // because keysIn also collects their references.
        return false;
    }

    @Override
    void run(Changes changes) {
        super.run(changes);
        // super.run sets the group to IN_PROGRESS first, so the status guard in continueFlow lets
        // it proceed.
        continueFlow(changes);
    }

    /** Starts the tasks that may start now and takes the group's status from its tasks. */
    void continueFlow(Changes changes) {
        // For example, a group that is completed, aborted or still planned ignores a call to
        // continue.
        if (!status.isOneOf(TaskStatus.IN_PROGRESS, TaskStatus.FAILING, TaskStatus.FAILED)) {
            return;
        }
        TaskStatus before = status;
        // runTasks runs before statusOf reads the children's statuses, so the new status reflects
        // the tasks it just reached.
        status = statusOf(getTasks(), runTasks(changes));
        if (status == TaskStatus.COMPLETED) {
            endDate = new Date();
        }
        // The group is recorded only when its status changed.
        if (status != before) {
            changes.update(this);
        }
    }

    /** Skipping a group ends the tasks it has left the same way. */
    @Override
    void finish(TaskStatus targetStatus, Changes changes) {
        // Children that are not done get the same target status first, nested groups recursively;
        // children that are already done keep their own status.
        getTasks().stream().filter(task -> !task.isDone()).forEach(task -> task.finish(targetStatus, changes));
        super.finish(targetStatus, changes);
    }

    @Override
    void retry(Changes changes) {
        checkState(isFailed(), "Task group '%s' is %s and cannot be retried", title, status);
        changes.update(this);
        // The group is set to IN_PROGRESS before continueFlow, whose guard would otherwise skip
        // it. Only FAILED children are retried; tasks that are still running or planned carry on.
        status = TaskStatus.IN_PROGRESS;
        getTasks().stream().filter(Task::isFailed).forEach(task -> task.retry(changes));
        continueFlow(changes);
    }

    @Override
    void abort(Changes changes) {
        // Children are aborted first. Each abort affects only active tasks, and the group is
        // aborted only if it is active itself.
        getTasks().forEach(task -> task.abort(changes));
        super.abort(changes);
    }

    /** Reaches the tasks one after the other, each when the one before it is done; true when all are. */
    static boolean runInSequence(List<Task> tasks, Changes changes) {
        for (Task task : tasks) {
            // A task done in advance is reached and ends at once, so the loop moves past it within
            // the same call.
            if (task.isPlanned() || task.isDoneInAdvance()) {
                task.reach(changes);
            }
            // For example, with [done, planned, planned] the second task is reached; if it does
            // not end at once the loop returns false and the third is left planned.
            if (!task.isDone()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The status of a container from its tasks: completed when all are done; failed when one has
     * failed and none still runs, failing while others still run; otherwise in progress.
     */
    static TaskStatus statusOf(List<Task> tasks, boolean allDone) {
        if (allDone) {
            return TaskStatus.COMPLETED;
        }
        // FAILING children count as failed as well.
        boolean failed = tasks.stream().anyMatch(task -> task.getStatus().isOneOf(TaskStatus.FAILED, TaskStatus.FAILING));
        if (!failed) {
            return TaskStatus.IN_PROGRESS;
        }
        // For example, one FAILED child beside a child whose status is active gives FAILING, and
        // the group becomes FAILED only when nothing is still active.
        return tasks.stream().anyMatch(task -> task.getStatus().isActive()) ? TaskStatus.FAILING : TaskStatus.FAILED;
    }
}
