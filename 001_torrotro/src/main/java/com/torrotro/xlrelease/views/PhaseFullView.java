/*
 * Extends the plan item view with phase-level data: status, the phase's tasks, its start and end
 * gate tasks, gate-open flags, a colour, task counters and copy-tracking fields. The class only
 * stores values and derives none of them. The gate flags and counters are not computed from the
 * task lists, so the code filling this view must keep them consistent with those lists. The copy
 * fields link a phase to the phase it was copied from.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.domain.status.PhaseStatus;

import java.util.List;

public class PhaseFullView extends PlanItemFullView {
    private PhaseStatus status;
    /**
     * Regular tasks, held separately from the start and end gate lists below.
     */
    private List<TaskFullView> tasks;
    private List<TaskFullView> startGates;
    private List<TaskFullView> endGates;
    /**
     * Set through setStartGatesOpen and setEndGatesOpen, independently of the contents of
     * startGates and endGates.
     */
    private boolean startGatesOpen;
    private boolean endGatesOpen;
    private String color;
    /**
     * Failure, flagged and delay counters start at 0 and change only through their setters, so a
     * view that is never filled reports zero problems.
     */
    private int taskFailureCount = 0;
    private int taskFlaggedCount = 0;
    private int taskDelayCount = 0;
    /**
     * Prefixed field names keep the bean property names origin and mostRecentCopy, which match the
     * isOrigin/setOrigin and isMostRecentCopy/setMostRecentCopy accessors.
     */
    private boolean isOrigin;
    private boolean isMostRecentCopy;
    /**
     * Id of the phase this one was copied from; the field and setter allow null.
     */
    private String originId;

    public boolean isOrigin() {
        return isOrigin;
    }

    /**
     * Writes the isOrigin field; the property is named origin, after the accessor pair.
     */
    public void setOrigin(boolean origin) {
        isOrigin = origin;
    }

    public String getOriginId() {
        return originId;
    }

    public void setOriginId(String originId) {
        this.originId = originId;
    }

    public boolean isMostRecentCopy() {
        return isMostRecentCopy;
    }

    /**
     * Marks this copy as the latest one; it is stored independently of originId and isOrigin.
     */
    public void setMostRecentCopy(boolean mostRecentCopy) {
        isMostRecentCopy = mostRecentCopy;
    }

    public PhaseStatus getStatus() {
        return status;
    }

    public void setStatus(PhaseStatus status) {
        this.status = status;
    }

    public List<TaskFullView> getTasks() {
        return tasks;
    }

    public void setTasks(List<TaskFullView> tasks) {
        this.tasks = tasks;
    }

    public void setStartGates(List<TaskFullView> startGates) {
        this.startGates = startGates;
    }

    public List<TaskFullView> getStartGates() {
        return startGates;
    }

    public void setEndGates(List<TaskFullView> endGates) {
        this.endGates = endGates;
    }

    public List<TaskFullView> getEndGates() {
        return endGates;
    }

    public void setStartGatesOpen(boolean startGatesOpen) {
        this.startGatesOpen = startGatesOpen;
    }

    public boolean isStartGatesOpen() {
        return startGatesOpen;
    }

    public void setEndGatesOpen(boolean endGatesOpen) {
        this.endGatesOpen = endGatesOpen;
    }

    public boolean isEndGatesOpen() {
        return endGatesOpen;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getColor() {
        return color;
    }

    public void setTaskFailureCount(int taskFailureCount) {
        this.taskFailureCount = taskFailureCount;
    }

    public int getTaskFailureCount() {
        return taskFailureCount;
    }

    public void setTaskFlaggedCount(int taskFlaggedCount) {
        this.taskFlaggedCount = taskFlaggedCount;
    }

    public int getTaskFlaggedCount() {
        return taskFlaggedCount;
    }

    public void setTaskDelayCount(int taskDelayCount) {
        this.taskDelayCount = taskDelayCount;
    }

    public int getTaskDelayCount() {
        return taskDelayCount;
    }
}
