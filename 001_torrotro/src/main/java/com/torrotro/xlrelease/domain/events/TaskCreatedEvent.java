/*
 * An event for a new task. It also implements TaskCreatedOrTypeChangedEvent, which groups it with
 * TaskCopiedEvent.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Task;

public class TaskCreatedEvent implements XLReleaseEvent, TaskCreatedOrTypeChangedEvent {
    public final Task task;

    public TaskCreatedEvent(Task task) {
        this.task = task;
    }
}
