/*
 * An event that carries one deleted task in a final field.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Task;

public class TaskDeletedEvent implements XLReleaseEvent {
    public final Task task;

    public TaskDeletedEvent(Task task) {
        this.task = task;
    }
}
