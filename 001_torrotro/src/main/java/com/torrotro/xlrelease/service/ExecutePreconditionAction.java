/*
 * Holds the task for a PostStartActionVisitor, and accept hands it to the visitor's precondition
 * overload.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.domain.Task;

/** Evaluates the precondition of a task that the flow has reached. */
public class ExecutePreconditionAction implements PostStartAction {

    private final Task task;

    public ExecutePreconditionAction(Task task) {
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
