/*
 * Models one stage of a release that holds an ordered task list, with its status moving from
 * PLANNED through IN_PROGRESS, FAILING or FAILED to COMPLETED, SKIPPED or ABORTED. start marks the
 * phase in progress and calls continueFlow, which runs the tasks in sequence through TaskGroup and
 * derives the phase status from theirs; abort passes the abort on to every task. Each state change
 * is reported with changes.update, and getTasks re-links every task to this phase on each read.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.status.PhaseStatus;
import com.torrotro.xlrelease.domain.status.TaskStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static com.torrotro.xlrelease.domain.status.PhaseStatus.ABORTED;
import static com.torrotro.xlrelease.domain.status.PhaseStatus.COMPLETED;
import static com.torrotro.xlrelease.domain.status.PhaseStatus.FAILED;
import static com.torrotro.xlrelease.domain.status.PhaseStatus.FAILING;
import static com.torrotro.xlrelease.domain.status.PhaseStatus.IN_PROGRESS;
import static com.torrotro.xlrelease.domain.status.PhaseStatus.PLANNED;
import static com.torrotro.xlrelease.domain.status.PhaseStatus.SKIPPED;

/**
 * A stage of a release; its tasks run one after the other. A phase copied when phases are
 * restarted remembers the phase it was copied from (originId), and that phase is marked copied.
 */
@Metadata
public class Phase extends PlanItem implements TaskContainer {

    @Property(required = false, defaultValue = "PLANNED")
    private PhaseStatus status = PLANNED;

    @Property(required = false)
    private String color;

    @Property(required = false, asContainment = true)
    private List<Task> tasks = new ArrayList<>();

    @Property(required = false, hidden = true)
    private String originId;

    @Property(required = false, hidden = true)
    private boolean phaseCopied;

    private Release release;

    @Override
    public Release getRelease() {
        return release;
    }

    public void setRelease(Release release) {
        this.release = release;
    }

    /** The tasks in order, each with this phase as its container. */
    @Override
    public List<Task> getTasks() {
        tasks.forEach(task -> task.setContainer(this));
        return tasks;
    }

    public Task getTask(int index) {
        return getTasks().get(index);
    }

    @Override
    public List<PlanItem> getChildren() {
        // Copies the tasks into a new list, so callers that change the result leave the phase's
        // own tasks as they were.
        return new ArrayList<>(getTasks());
    }

    public boolean isPlanned() {
        return status == PLANNED;
    }

    /** Started and not ended. */
    public boolean isActive() {
        // FAILED counts as active, so continueFlow and abort still act on a failed phase.
        return status.isOneOf(IN_PROGRESS, FAILING, FAILED);
    }

    public boolean isDone() {
        return status.isOneOf(COMPLETED, SKIPPED);
    }

    @Override
    public boolean isUpdatable() {
        // A planned, active or failed phase can be edited; a done or aborted one cannot.
        return !isDone() && status != ABORTED;
    }

    /** A phase that is not a copy made when phases were restarted. */
    public boolean isOriginal() {
        return originId == null;
    }

    public boolean hasCurrentTask() {
        return getCurrentTask() != null;
    }

    /** The first task that the flow has reached and that has not ended. */
    public Task getCurrentTask() {
        // Returns null when no task is active, for example when every task has ended.
        return getTasks().stream().filter(Task::isActive).findFirst().orElse(null);
    }

    /** Back to planned with every task planned; used on copies. */
    public void resetToPlanned() {
        status = PLANNED;
        startDate = null;
        endDate = null;
        // Clears the phase's own status and dates before resetting its tasks; originId and
        // phaseCopied are left untouched.
        getTasks().forEach(Task::resetToPlanned);
    }

    void start(Changes changes) {
        // update is called before the fields change, as in abort; continueFlow reports again only
        // if it changes the status further.
        changes.update(this);
        status = IN_PROGRESS;
        startDate = new Date();
        continueFlow(changes);
    }

    /** Starts the next task when the current one has ended; completes the phase after its last task. */
    void continueFlow(Changes changes) {
        // Planned, done and aborted phases are left alone, so calls that arrive after the phase
        // has ended change nothing.
        if (!isActive()) {
            return;
        }
        PhaseStatus before = status;
        // runInSequence reports whether all tasks are done, and that result goes to statusOf
        // together with the tasks.
        boolean allDone = TaskGroup.runInSequence(getTasks(), changes);
        TaskStatus tasksStatus = TaskGroup.statusOf(getTasks(), allDone);
        // Task status COMPLETED, FAILED or FAILING carries over to the phase; any other value,
        // planned included, gives IN_PROGRESS.
        status = tasksStatus == TaskStatus.COMPLETED ? COMPLETED : tasksStatus == TaskStatus.FAILED ? FAILED
                : tasksStatus == TaskStatus.FAILING ? FAILING : IN_PROGRESS;
        if (status == COMPLETED) {
            endDate = new Date();
        }
        // Reports only a real change, so repeated calls that make no progress send no update.
        if (status != before) {
            changes.update(this);
        }
    }

    void abort(Changes changes) {
        // Only active phases abort; a planned phase stays PLANNED and gets no end date.
        if (isActive()) {
            changes.update(this);
            // Every task receives abort before the phase's own status and end date change.
            getTasks().forEach(task -> task.abort(changes));
            status = ABORTED;
            endDate = new Date();
        }
    }

    public PhaseStatus getStatus() {
        return status;
    }

    public void setStatus(PhaseStatus status) {
        this.status = status;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getOriginId() {
        return originId;
    }

    public void setOriginId(String originId) {
        this.originId = originId;
    }

    public boolean isPhaseCopied() {
        return phaseCopied;
    }

    public void setPhaseCopied(boolean phaseCopied) {
        this.phaseCopied = phaseCopied;
    }
}
