/*
 * An event for a new comment on a task. It carries the task, the comment, its author and a notify
 * flag, all as final public fields fixed at construction.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.domain.Task;

public class CommentCreatedEvent implements XLReleaseEvent {
    public final Task task;
    public final Comment comment;
    public final String author;
    public final boolean notify;

    public CommentCreatedEvent(Task task, Comment comment, String author, boolean notify) {
        this.task = task;
        this.comment = comment;
        this.author = author;
        this.notify = notify;
    }
}
