/*
 * An event for an edited task comment. It holds the comment both before and after the edit, so
 * listeners can compare the two.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.domain.Task;

public class CommentUpdatedEvent implements XLReleaseEvent {
    public final Task task;
    public final Comment original;
    public final Comment updated;

    public CommentUpdatedEvent(Task task, Comment original, Comment updated) {
        this.task = task;
        this.original = original;
        this.updated = updated;
    }
}
