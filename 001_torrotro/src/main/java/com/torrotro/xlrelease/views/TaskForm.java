/*
 * Turns a request body into a new task: Task.fromType picks the task from the type string, then
 * only the title is set on it.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.domain.Task;

/**
 * Request body for adding a task: its title and type (a task type, or a custom script type).
 */
public class TaskForm {
    private String title;
    private String taskType;

    public Task toTask() {
        Task task = Task.fromType(taskType);
        task.setTitle(title);
        return task;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }
}
