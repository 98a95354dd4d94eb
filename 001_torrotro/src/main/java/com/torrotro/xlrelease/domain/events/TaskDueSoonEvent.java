/*
 * An event that carries one task that is due soon in a final field.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Task;

public class TaskDueSoonEvent implements XLReleaseEvent {
    public final Task task;

    public TaskDueSoonEvent(Task task) {
        this.task = task;
    }
}
