/*
 * An event that carries one overdue task in a final field.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Task;

public class TaskOverdueEvent implements XLReleaseEvent {
    public final Task task;

    public TaskOverdueEvent(Task task) {
        this.task = task;
    }
}
