/*
 * An event that holds a task before and after an update, so listeners can compare the two.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Task;

public class TaskUpdatedEvent implements XLReleaseEvent {
    public final Task original;
    public final Task updated;

    public TaskUpdatedEvent(Task original, Task updated) {
        this.original = original;
        this.updated = updated;
    }
}
