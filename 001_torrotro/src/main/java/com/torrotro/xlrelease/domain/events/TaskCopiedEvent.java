/*
 * An event for a copied task. It also implements TaskCreatedOrTypeChangedEvent, which groups it
 * with TaskCreatedEvent.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Task;

public class TaskCopiedEvent implements XLReleaseEvent, TaskCreatedOrTypeChangedEvent {
    public final Task task;

    public TaskCopiedEvent(Task task) {
        this.task = task;
    }
}
