/*
 * Handles PUT /comments/{commentId} with JSON, replacing a comment's text. It checks edit rights
 * on the owning release, then finds the parent task from the comment id and checks that the caller
 * may comment on it. It then passes the new text to ReleaseActorService and returns the
 * converter's full view of the resulting comment.
 */
package com.torrotro.xlrelease.api.internal;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Preconditions;
import com.torrotro.deployit.plumbing.id.IdParam;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.TaskRepository;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.views.CommentView;
import com.torrotro.xlrelease.views.converters.CommentViewConverter;

import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Path("/comments")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Controller
public class CommentResource {
    private ReleaseActorService releaseActorService;

    private TaskRepository taskRepository;

    private PermissionChecker permissions;

    private CommentViewConverter commentViewConverter;

    @Autowired
    public CommentResource(ReleaseActorService releaseActorService, TaskRepository taskRepository, PermissionChecker permissions, CommentViewConverter commentViewConverter) {
        this.releaseActorService = releaseActorService;
        this.taskRepository = taskRepository;
        this.permissions = permissions;
        this.commentViewConverter = commentViewConverter;
    }

    @PUT
    @Timed
    @Path("{commentId}")
    public CommentView updateComment(@PathParam("commentId") @IdParam String commentId, CommentView commentView) {
        // The comment id holds both its release id and its parent task id, so no lookup is needed
        // for this release-level check, which runs before the task is loaded.
        permissions.checkEditTask(Ids.releaseIdFrom(commentId));

        String taskId = Ids.getParentId(commentId);
        Task task = taskRepository.findById(taskId);
        // Guava checkNotNull throws NullPointerException with this formatted message when no task
        // has that id.
        Preconditions.checkNotNull(task, "Task %s can not be found", taskId);
        permissions.checkIsAllowedToCommentOnTask(task.getId());

        // Only the text of the incoming view is used; its other fields are ignored.
        Comment comment = releaseActorService.updateComment(commentId, commentView.getText());
        return commentViewConverter.toFullView(comment);
    }
}
