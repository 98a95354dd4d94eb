/*
 * Holds the started task for a PostStartActionVisitor, and accept hands it to the visitor's
 * task-execution overload.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.domain.Task;

/** Runs the executor of an automated task that has just started. */
public class ExecuteTaskAction implements PostStartAction {

    private final Task task;

    public ExecuteTaskAction(Task task) {
        this.task = task;
    }

    public Task task() {
        return task;
    }

    @Override
    public void accept(PostStartActionVisitor visitor) {
        // The overload is chosen at compile time from this class's type.
        visitor.visit(this);
    }
}
