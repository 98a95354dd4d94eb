/*
 * Value object for the longest-task report, set only through its constructor. The export writes
 * the title, type, owner, release title and formatted duration, while the task id stays available
 * to callers.
 */
package com.torrotro.xlrelease.reports;

/**
 * A task of an archived release, its type and owner, and how long it ran, in milliseconds.
 */
public class TaskDuration {

    private String taskId;
    private String taskTitle;
    private String taskType;
    private String owner;
    private String releaseTitle;
    /**
     * Milliseconds, the unit that the shared duration formatter expects.
     */
    private long duration;

    public TaskDuration(String taskId, String taskTitle, String taskType, String owner, String releaseTitle, long duration) {
        this.taskId = taskId;
        this.taskTitle = taskTitle;
        this.taskType = taskType;
        this.owner = owner;
        this.releaseTitle = releaseTitle;
        this.duration = duration;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getTaskTitle() {
        return taskTitle;
    }

    public String getTaskType() {
        return taskType;
    }

    public String getOwner() {
        return owner;
    }

    public String getReleaseTitle() {
        return releaseTitle;
    }

    public long getDuration() {
        return duration;
    }
}
