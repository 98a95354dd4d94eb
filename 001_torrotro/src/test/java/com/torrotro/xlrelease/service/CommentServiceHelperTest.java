/*
 * Traces the text limit of 12, with < and > as wrappers, through appends and updates on one
 * comment.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.domain.Comment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CommentServiceHelperTest {

    @Test
    public void aTextOverTheLimitIsCutAndWrappedWithinItAndACutCommentTakesNoMore() {
        Comment comment = new Comment();
        CommentServiceHelper.appendCommentText(comment, "0123456789", 12, "<", ">");
        assertEquals("0123456789", comment.getText());
        CommentServiceHelper.appendCommentText(comment, "abc", 12, "<", ">");
        // 10 plus 3 is 13, over 12, so the new text is dropped and the old one wrapped, which
        // fills exactly 12.
        assertEquals("<0123456789>", comment.getText());
        CommentServiceHelper.appendCommentText(comment, "more", 12, "<", ">");
        assertEquals("<0123456789>", comment.getText());

        CommentServiceHelper.updateCommentText(comment, "short", 12, "<", ">");
        assertEquals("short", comment.getText());
        // A limit of -1 leaves the text whole.
        CommentServiceHelper.updateCommentText(comment, "a text longer than twelve", -1, "<", ">");
        assertEquals("a text longer than twelve", comment.getText());
    }
}
