/*
 * Creates, edits and appends to task comments. It passes the task's maximum comment size and a
 * prefix/suffix pair to `CommentServiceHelper`. Manual comments use the manual prefix, while
 * script output appended through `appendComment` uses the script prefix that points to the log
 * attachment. Each change is applied to the task's in-memory comments and written through
 * `CommentRepository`; creates and updates are also published as events.
 */
package com.torrotro.xlrelease.service;

import com.codahale.metrics.annotation.Timed;
import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.builder.CommentBuilder;
import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.events.CommentCreatedEvent;
import com.torrotro.xlrelease.domain.events.CommentUpdatedEvent;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.CiCloneHelper;
import com.torrotro.xlrelease.repository.CommentRepository;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.TaskRepository;
import com.torrotro.xlrelease.user.User;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class CommentService {

    /**
     * `String.format` turns each `%n` into the platform line separator. These strings go to
     * `CommentServiceHelper` as the prefix and suffix whose wording describes a cut-off comment.
     */
    public static final String COMMENT_PREFIX_SCRIPT = String.format("This comment was too long and has been cut off at the end. See the `script_output.log` attachment for the full log.%n%n---%n%n");
    public static final String COMMENT_PREFIX_MANUAL = String.format("This comment was too long and has been cut off at the end.%n%n---%n%n");
    public static final String COMMENT_SUFFIX        = String.format("%n%n---%n%n[...truncated...]");

    private static final Logger logger = LoggerFactory.getLogger(CommentService.class);

    private CiIdService ciIdService;
    private TaskRepository taskRepository;
    private XLReleaseEventBus eventBus;
    private CommentRepository commentRepository;

    @Autowired
    public CommentService(CiIdService ciIdService, TaskRepository taskRepository, XLReleaseEventBus eventBus, CommentRepository commentRepository) {
        this.ciIdService = ciIdService;
        this.taskRepository = taskRepository;
        this.eventBus = eventBus;
        this.commentRepository = commentRepository;
    }

    @Timed
    public Comment create(String taskId, String text, User author, boolean notify) {
        Task task = taskRepository.findById(taskId);
        return create(task, text, author, notify);
    }

    @Timed
    public Comment create(Task task, String text, User author, boolean notify) {
        return createComment(task, text, author, notify, COMMENT_PREFIX_MANUAL, COMMENT_SUFFIX);
    }

    @Timed
    public Comment update(String commentId, String text) {
        Comment comment = commentRepository.findById(commentId);
        // The clone keeps the pre-edit state so that `task.updateComment` and
        // `CommentUpdatedEvent` receive both the original and the changed comment.
        Comment original = CiCloneHelper.cloneCi(comment);
        String taskId = Ids.getParentId(commentId);
        Task task = taskRepository.findById(taskId);
        int maxCommentSize = task.getMaxCommentSize();
        // Identical text makes this a no-op: nothing is saved, no event is sent, and the unchanged
        // comment is returned.
        if (!text.equals(comment.getText())) {
            CommentServiceHelper.updateCommentText(comment, text, maxCommentSize, COMMENT_PREFIX_MANUAL, COMMENT_SUFFIX);
            task.updateComment(original, comment);
            commentRepository.update(task, comment);
            eventBus.publish(new CommentUpdatedEvent(task, original, comment));
        }
        return comment;
    }

    /**
     * For streamed script output. A blank `commentId` creates a new comment authored by
     * `User.LOG_OUTPUT` without notification; otherwise the text is appended to that comment. The
     * returned ID lets a caller keep appending to the same comment.
     */
    @Timed
    public String appendComment(String taskId, String commentId, String commentText) {
        String updatedCommentId = commentId;
        try {
            Task task = taskRepository.findById(taskId);
            int maxCommentSize = task.getMaxCommentSize();
            if (Strings.isBlank(updatedCommentId)) {
                Comment comment = createComment(task, commentText, User.LOG_OUTPUT, false, COMMENT_PREFIX_SCRIPT, COMMENT_SUFFIX);
                updatedCommentId = comment.getId();
            } else {
                Comment comment = commentRepository.findById(updatedCommentId);
                Comment original = CiCloneHelper.cloneCi(comment);
                CommentServiceHelper.appendCommentText(comment, commentText, maxCommentSize, COMMENT_PREFIX_SCRIPT, COMMENT_SUFFIX);
                // Unlike `update`, appending publishes no event.
                task.updateComment(original, comment);
                commentRepository.update(task, comment);
            }
        } catch (Exception exception) {
            logger.warn("Unable to update XL Release task: '{}'", taskId, exception);
        }
        return updatedCommentId;
    }

    private Comment createComment(Task task, String commentText, User author, boolean notify, String prefix, String suffix) {
        int maxCommentSize = task.getMaxCommentSize();
        // The ID is generated under the task, the size limit is recorded on the comment, and the
        // date is the current time.
        Comment comment = CommentBuilder.newComment().withId(ciIdService.getUniqueId(Type.valueOf(Comment.class), task.getId())).withLimit(task.getMaxCommentSize()).withAuthor(author.getName()).withDate(new Date()).build();
        // Initial text goes through `appendCommentText`, so a new comment gets the same size
        // handling as later appends.
        CommentServiceHelper.appendCommentText(comment, commentText, maxCommentSize, prefix, suffix);
        // Added to the task's list before it is persisted; the event then carries the author name
        // and the `notify` flag.
        task.getComments().add(comment);
        logger.debug("Creating comment: {}", comment);
        commentRepository.create(task, comment);
        eventBus.publish(new CommentCreatedEvent(task, comment, author.getName(), notify));
        return comment;
    }
}
