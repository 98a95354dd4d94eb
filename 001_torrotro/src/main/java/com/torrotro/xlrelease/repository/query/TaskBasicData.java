/*
 * An immutable value that carries a task's id, status and status line from
 * TaskRepository.findTasksForPolling to its caller.
 */
package com.torrotro.xlrelease.repository.query;

import com.torrotro.xlrelease.domain.status.TaskStatus;

/**
 * What a client polls for a task: its status and status line.
 */
public class TaskBasicData {
    private final String taskId;
    private final TaskStatus status;
    /**
     * Null for every task other than a custom script task, as TaskRepository builds this.
     */
    private final String statusLine;

    public TaskBasicData(String taskId, TaskStatus status, String statusLine) {
        this.taskId = taskId;
        this.status = status;
        this.statusLine = statusLine;
    }

    public String taskId() {
        return taskId;
    }

    public TaskStatus status() {
        return status;
    }

    public String statusLine() {
        return statusLine;
    }
}
