/*
 * Appends script output to one task comment through ReleaseActorService, cutting each chunk to
 * maxCommentSize characters and refusing further appends once the running total passes that size.
 */
package com.torrotro.xlrelease.script;

import com.torrotro.xlrelease.actors.ReleaseActorService;

class TruncatingCommentUpdater implements CommentUpdater {
    private ReleaseActorService releaseActorService;
    private final String taskId;
    private final int maxCommentSize;
    private String commentId;
    private long currentCommentSize = 0;

    public TruncatingCommentUpdater(ReleaseActorService releaseActorService, String taskId, int maxCommentSize) {
        this.releaseActorService = releaseActorService;
        this.taskId = taskId;
        this.maxCommentSize = maxCommentSize;
    }

    @Override
    public Object apply(String commentUpdateText) {
        if (updateCommentAllowed()) {
            String commentText = commentUpdateText;
            if (maxCommentSize > 0 && commentUpdateText.length() > maxCommentSize) {
                commentText = commentUpdateText.substring(0, maxCommentSize);
            }
            // The id returned by the first append is passed back on every later append, and it is
            // returned even when an append is refused.
            this.commentId = releaseActorService.appendComment(taskId, this.commentId, commentText);
            currentCommentSize += commentText.length();
        }
        return commentId;
    }

    private boolean updateCommentAllowed() {
        // A negative size means no limit, and zero blocks every append. The total is checked
        // before appending, so with a size of 100, chunks of 60 and 80 are both written (140 in
        // total) and only the next one is refused.
        return maxCommentSize < 0 || (maxCommentSize > 0 && currentCommentSize <= maxCommentSize);
    }

}
