/*
 * Static helpers that set or extend a Comment's text, both passing the result through limit.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.domain.Comment;

/**
 * Sets the text of comments within their size limit: a text over the limit is cut off at the end
 * and wrapped in the given prefix and suffix, so that the whole stays within the limit. A negative
 * limit means no limit.
 */
class CommentServiceHelper {

    private CommentServiceHelper() {
    }

    static void updateCommentText(Comment comment, String text, int maxCommentSize, String prefix, String suffix) {
        comment.setText(limit(text, maxCommentSize, prefix, suffix));
    }

    /** Adds the text at the end of the comment; a comment that was already cut off stays as it is. */
    static void appendCommentText(Comment comment, String text, int maxCommentSize, String prefix, String suffix) {
        String current = comment.getText() == null ? "" : comment.getText();
        if (!current.isEmpty() && current.startsWith(prefix) && current.endsWith(suffix)) {
            return;
        }
        comment.setText(limit(current + text, maxCommentSize, prefix, suffix));
    }

    private static String limit(String text, int maxCommentSize, String prefix, String suffix) {
        if (maxCommentSize < 0 || text.length() <= maxCommentSize) {
            return text;
        }
        // Example: a limit of 20 with prefix "[" and suffix "...]" leaves 20 - 1 - 4 = 15
        // characters of text, so a 30-character text becomes 20 characters. Math.max keeps the
        // text length at zero when prefix and suffix alone exceed the limit.
        return prefix + text.substring(0, Math.max(0, maxCommentSize - prefix.length() - suffix.length())) + suffix;
    }
}
