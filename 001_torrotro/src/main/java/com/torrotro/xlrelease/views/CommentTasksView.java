/*
 * Mutable pair of a task id list and one comment text, meant to apply the same comment to each
 * listed task.
 */
package com.torrotro.xlrelease.views;

import java.util.List;

public class CommentTasksView {

    private List<String> taskIds;
    private String commentText;

    /**
     * Leaves both fields null until the setters fill them, so callers must not assume either is
     * present.
     */
    public CommentTasksView() {
    }

    public CommentTasksView(List<String> taskIds, String commentText) {
        this.taskIds = taskIds;
        this.commentText = commentText;
    }

    public List<String> getTaskIds() {
        return taskIds;
    }

    public void setTaskIds(List<String> taskIds) {
        this.taskIds = taskIds;
    }

    public String getCommentText() {
        return commentText;
    }

    public void setCommentText(String commentText) {
        this.commentText = commentText;
    }
}
