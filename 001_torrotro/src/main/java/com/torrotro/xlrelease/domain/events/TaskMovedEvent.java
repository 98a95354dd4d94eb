/*
 * An event for a moved task, with its origin and target indexes and container ids. Differing ids
 * mean the task changed container, and equal ids mean only its position changed. The indexes are
 * boxed, so the constructor accepts null.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Task;

public class TaskMovedEvent implements XLReleaseEvent {
    public final Task task;
    public final Integer originIndex;
    public final Integer targetIndex;
    public final String originContainerId;
    public final String targetContainerId;

    public TaskMovedEvent(Task task, Integer originIndex, Integer targetIndex, String originContainerId, String targetContainerId) {
        this.task = task;
        this.originIndex = originIndex;
        this.targetIndex = targetIndex;
        this.originContainerId = originContainerId;
        this.targetContainerId = targetContainerId;
    }
}
