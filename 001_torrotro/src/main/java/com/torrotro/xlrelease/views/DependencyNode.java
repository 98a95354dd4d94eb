/*
 * Describes the target of a dependency: the release it belongs to, and its phase and task when
 * there are any. One constructor works from a loaded plan item and fills titles, the release's
 * dates and its flag; the other works only from a target id and fills ids alone. Ids use the
 * domain id form in JSON in both directions.
 */
package com.torrotro.xlrelease.views;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.torrotro.deployit.plumbing.id.DomainIdDeserializer;
import com.torrotro.deployit.plumbing.id.DomainIdSerializer;
import com.torrotro.xlrelease.domain.Dependency;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.PlanItem;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.repository.Ids;

import java.util.Date;

/** A release, phase or task that gates depend on, with the dates and flag of its release. */
public class DependencyNode {
    @JsonSerialize(using = DomainIdSerializer.class)
    @JsonDeserialize(using = DomainIdDeserializer.class)
    private String releaseId;
    private String releaseTitle;
    @JsonSerialize(using = DomainIdSerializer.class)
    @JsonDeserialize(using = DomainIdDeserializer.class)
    private String phaseId;
    private String phaseTitle;
    @JsonSerialize(using = DomainIdSerializer.class)
    @JsonDeserialize(using = DomainIdDeserializer.class)
    private String taskId;
    private String taskTitle;
    private Date startDate;
    private Date dueDate;
    private Date scheduledStartDate;
    private Date endDate;
    /**
     * READ_ONLY means flag is written to JSON but ignored when a body is read, so a request cannot
     * set it.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    private Flag flag;

    /**
     * No-argument constructor used when the node is read from JSON.
     */
    public DependencyNode() {
    }

    /** An archived target, known only by its id. */
    public DependencyNode(Dependency dependency) {
        // All ids are split from the target id alone; e.g. a task id yields its release, its phase
        // and itself, a phase id yields release and phase with a null task, and a release id
        // yields only the release.
        String targetId = dependency.getTargetId();
        this.releaseId = Ids.releaseIdFrom(targetId);
        this.phaseId = Ids.isPhaseId(targetId) || Ids.isTaskId(targetId) ? Ids.phaseIdFrom(targetId) : null;
        this.taskId = Ids.isTaskId(targetId) ? targetId : null;
    }

    public DependencyNode(PlanItem target) {
        // Every target resolves to its release; the target must be a Release, Phase or Task, since
        // any other kind falls through to the Task cast and fails.
        Release release = target instanceof Release ? (Release) target : target instanceof Phase ? ((Phase) target).getRelease() : ((Task) target).getRelease();
        this.releaseId = release.getId();
        this.releaseTitle = release.getTitle();
        // Dates and flag always come from the release, even when the target is a phase or a task.
        this.startDate = release.getStartDate();
        this.dueDate = release.getDueDate();
        this.scheduledStartDate = release.getScheduledStartDate();
        this.endDate = release.getEndDate();
        // Uses the release's overall flag through toFlag rather than only the flag set on the
        // release itself.
        this.flag = Flag.toFlag(release);
        if (target instanceof Task) {
            this.taskId = target.getId();
            this.taskTitle = target.getTitle();
        }
        // A task's phase is read from the task, so task targets fill the phase fields too; a
        // release target leaves both phase and task fields null.
        Phase phase = target instanceof Phase ? (Phase) target : target instanceof Task ? ((Task) target).getPhase() : null;
        if (phase != null) {
            this.phaseId = phase.getId();
            this.phaseTitle = phase.getTitle();
        }
    }

    public String getReleaseId() {
        return releaseId;
    }

    public void setReleaseId(String releaseId) {
        this.releaseId = releaseId;
    }

    public String getReleaseTitle() {
        return releaseTitle;
    }

    public void setReleaseTitle(String releaseTitle) {
        this.releaseTitle = releaseTitle;
    }

    public String getPhaseId() {
        return phaseId;
    }

    public void setPhaseId(String phaseId) {
        this.phaseId = phaseId;
    }

    public String getPhaseTitle() {
        return phaseTitle;
    }

    public void setPhaseTitle(String phaseTitle) {
        this.phaseTitle = phaseTitle;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskTitle() {
        return taskTitle;
    }

    public void setTaskTitle(String taskTitle) {
        this.taskTitle = taskTitle;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public Date getScheduledStartDate() {
        return scheduledStartDate;
    }

    public void setScheduledStartDate(Date scheduledStartDate) {
        this.scheduledStartDate = scheduledStartDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Flag getFlag() {
        return flag;
    }

    public void setFlag(Flag flag) {
        this.flag = flag;
    }
}
