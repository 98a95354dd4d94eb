/*
 * Exposes task operations over JSON. Each endpoint reads a task or container id from the path,
 * runs permission checks, then passes the work to one of three places: taskApi for single-task
 * state changes and deletion, releaseActorService for creating, editing, commenting, reassigning
 * and bulk work, or taskService and taskSearchService for reads. Any response that returns a task
 * is built by tasksViewConverter together with the task types the current user may use, so the
 * same task can render differently for different users. The bulk endpoints share one shape: they
 * validate the comment, then filter or check the id list through permissions, and return an empty
 * result early when nothing is left. Otherwise they pass the ids on and wrap what comes back in a
 * BulkActionResultView.
 */
package com.torrotro.xlrelease.api.internal;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plumbing.id.IdParam;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.api.v1.TaskApi;
import com.torrotro.xlrelease.api.v1.views.TaskAccessView;
import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.domain.PythonScriptDefinition;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.TaskDefinition;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.service.TaskAccessService;
import com.torrotro.xlrelease.service.TaskSearchService;
import com.torrotro.xlrelease.service.TaskService;
import com.torrotro.xlrelease.views.BulkActionResultView;
import com.torrotro.xlrelease.views.CommentTasksView;
import com.torrotro.xlrelease.views.CommentView;
import com.torrotro.xlrelease.views.DomainIdsForm;
import com.torrotro.xlrelease.views.ReassignTasksView;
import com.torrotro.xlrelease.views.TaskForm;
import com.torrotro.xlrelease.views.TaskFullView;
import com.torrotro.xlrelease.views.TaskPollingView;
import com.torrotro.xlrelease.views.TaskReleaseView;
import com.torrotro.xlrelease.views.TaskSearchView;
import com.torrotro.xlrelease.views.TasksFilters;
import com.torrotro.xlrelease.views.converters.CommentViewConverter;
import com.torrotro.xlrelease.views.converters.TasksViewConverter;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.deployit.checks.Checks.checkNotNull;
import static com.torrotro.xlrelease.repository.Ids.releaseIdFrom;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

/**
 * REST Resource class for the tasks.
 * <p>
 * List of the available APIs:
 * ID | Method | Endpoint
 * ---------------------------------------------------------------------------------
 * [1]  POST /tasks/{container-id}                                           Add task
 * [2]  POST /tasks/{task-id}/complete                                       Complete task
 * [3]  POST /tasks/{task-id}/skip                                           Skip task
 * [4]  POST /tasks/{task-id}/fail                                           Fail task
 * [5]  POST /tasks/{task-id}/abort                                          Abort task
 * [6]  POST /tasks/{task-id}/retry                                          Retry task
 * [7]  POST /tasks/{task-id}/startNow                                       Start task
 * [8]  GET /tasks/{task-id}                                                 Get task
 * [9]  GET /tasks/{task-id}/comments                                        Get all task comments
 * [10] POST /tasks/{task-id}/comments                                       Add new comment
 * [11] PUT /tasks/{task-id}                                                 Update task details
 * [12] PUT /tasks/{task-id}/owner                                           Update task assigned user
 * [13] PUT /tasks/{task-id}/team                                            Update task assigned team
 * [14] DELETE /tasks/{task-id}                                              Delete task
 * [15] GET /tasks/task-definitions                                          Get all task definitions
 * [16] GET /tasks/task-definitions/{scriptDefinitionType}                   Get custom script definitions properties
 */

@Path("/tasks")
@Consumes(APPLICATION_JSON)
@Produces(APPLICATION_JSON)
@Controller
public class TaskResource {
    /**
     * Collaborators injected once through the constructor and never reassigned. permissions guards
     * every mutating bulk path, and releaseActorService performs most writes.
     */
    private TaskApi taskApi;
    private ReleaseService releaseService;
    private TaskService taskService;
    private PermissionChecker permissions;
    private TaskAccessService taskAccessService;
    private TaskSearchService taskSearchService;
    private ReleaseActorService releaseActorService;
    private TasksViewConverter tasksViewConverter;
    private CommentViewConverter commentViewConverter;

    /**
     * Spring supplies every collaborator. None is checked for null here, so each must be present
     * for the endpoints that use it.
     */
    @Autowired
    public TaskResource(TaskApi taskApi, ReleaseService releaseService, TaskService taskService,
                        PermissionChecker permissions, TaskAccessService taskAccessService,
                        TaskSearchService taskSearchService, ReleaseActorService releaseActorService,
                        TasksViewConverter tasksViewConverter, CommentViewConverter commentViewConverter) {

        this.taskApi = taskApi;
        this.releaseService = releaseService;
        this.taskService = taskService;
        this.permissions = permissions;
        this.taskAccessService = taskAccessService;
        this.taskSearchService = taskSearchService;
        this.releaseActorService = releaseActorService;
        this.tasksViewConverter = tasksViewConverter;
        this.commentViewConverter = commentViewConverter;
    }

    /**
     * The pattern accepts any id whose last run starts at "Phase" or "Task" with no later slash or
     * hyphen. "Release1/Phase2" matches, but "Release1/Phase2/x" does not.
     */
    @POST
    @Timed
    @Path("{containerId:.*(Phase|Task)[^/-]*}")
    public TaskFullView addTask(@PathParam("containerId") @IdParam String containerId,
                                TaskForm taskForm) {
        // All three checks run on the release that owns the container, not on the container
        // itself. Each check runs before creation, so a denied user never reaches the actor.
        String releaseId = releaseIdFrom(containerId);

        permissions.checkView(releaseId);
        permissions.checkEdit(releaseId);
        permissions.checkEditTask(releaseId);

        // The form is turned into a domain task before the actor inserts it under the phase or
        // task named by containerId. The created task is what gets rendered.
        Task task = releaseActorService.createTask(containerId, taskForm.toTask());
        return tasksViewConverter.toFullView(task, taskAccessService.getAllowedTaskTypesForAuthenticatedUser());
    }

    /**
     * Unlike the other task patterns, the part before "Task" may not contain a slash here. So only
     * ids without a slash before "Task" reach this GET.
     */
    @GET
    @Timed
    @Path("{taskId:[^/]*Task[^/-]*}")
    public TaskFullView getTask(@PathParam("taskId") @IdParam String taskId) {
        // The task is loaded, archived ones included, before the permission check, because
        // checkViewTask needs the task object rather than its id.
        Task task = taskService.findByIdIncludingArchived(taskId);
        permissions.checkViewTask(task);
        return tasksViewConverter.toFullView(task, taskAccessService.getAllowedTaskTypesForAuthenticatedUser());
    }

    @POST
    @Timed
    @Path("search")
    public TaskSearchView getTasksByRelease(TasksFilters tasksFilters,
                                            @QueryParam("limitTasksHint") Integer limitTasksHint) {
        // The hint is optional. A missing query parameter arrives as null and is passed on
        // unchanged.
        return taskSearchService.getTasksByRelease(tasksFilters, limitTasksHint);
    }

    @POST
    @Timed
    @Path("{taskId:.*Task[^/-]*}/complete")
    public Response completeTask(@PathParam("taskId") @IdParam String taskId, CommentView comment) {
        // The comment body is converted by fromView. The endpoint answers 200 with an empty body
        // once taskApi returns.
        taskApi.completeTask(taskId, fromView(comment));
        return Response.status(Response.Status.OK).build();
    }

    @POST
    @Timed
    @Path("complete")
    public BulkActionResultView completeTasks(CommentTasksView commentTasksView) {
        // Ids the user may not work on are dropped silently instead of failing the whole request.
        // The result lists only what the actor reports for the remaining ids.
        List<String> filteredTaskIds = permissions.filterAllowedToWorkOnTasks(commentTasksView.getTaskIds());
        // With no permitted ids left, the actor is never called and the empty filtered list is
        // returned as the result.
        if (filteredTaskIds.isEmpty()) return new BulkActionResultView(filteredTaskIds);
        return new BulkActionResultView(releaseActorService.completeTasks(filteredTaskIds, commentTasksView.getCommentText()));
    }

    @POST
    @Timed
    @Path("{taskId:.*Task[^/-]*}/skip")
    public Response skipTask(@PathParam("taskId") @IdParam String taskId, CommentView comment) {
        taskApi.skipTask(taskId, fromView(comment));
        return Response.status(Response.Status.OK).build();
    }

    @POST
    @Timed
    @Path("skip")
    // comment is always mandatory for skip
    public BulkActionResultView skipTasks(CommentTasksView commentTasksView) {
        // checkNotNull rejects only a missing comment. An empty string passes, unlike the reopen
        // endpoint below. The check runs before any permission lookup.
        checkNotNull(commentTasksView.getCommentText(), "Comment is mandatory when skipping tasks.");
        List<String> filteredTaskIds = permissions.filterAllowedToWorkOnTasks(commentTasksView.getTaskIds());
        if (filteredTaskIds.isEmpty()) return new BulkActionResultView(filteredTaskIds);
        return new BulkActionResultView(releaseActorService.skipTasks(filteredTaskIds, commentTasksView.getCommentText()));
    }

    @POST
    @Timed
    @Path("{taskId:.*Task[^/-]*}/fail")
    public Response failTask(@PathParam("taskId") @IdParam String taskId, CommentView comment) {
        taskApi.failTask(taskId, fromView(comment));
        return Response.status(Response.Status.OK).build();
    }

    @POST
    @Timed
    @Path("fail")
    // comment is always mandatory for fail
    public BulkActionResultView failTasks(CommentTasksView commentTasksView) {
        checkNotNull(commentTasksView.getCommentText(), "Comment is mandatory when failing tasks.");
        List<String> filteredTaskIds = permissions.filterAllowedToWorkOnTasks(commentTasksView.getTaskIds());
        if (filteredTaskIds.isEmpty()) return new BulkActionResultView(filteredTaskIds);
        // Bulk failing goes through failTasksManually on the actor, while the single-task path
        // uses taskApi.failTask.
        return new BulkActionResultView(releaseActorService.failTasksManually(filteredTaskIds, commentTasksView.getCommentText()));
    }

    @POST
    @Timed
    @Path("{taskId:.*Task[^/-]*}/abort")
    public Response abortTask(@PathParam("taskId") @IdParam String taskId, CommentView comment) {
        taskApi.abortTask(taskId, fromView(comment));
        return Response.status(Response.Status.OK).build();
    }

    @POST
    @Timed
    @Path("{taskId:.*Task[^/-]*}/retry")
    public Response retryTask(@PathParam("taskId") @IdParam String taskId, CommentView comment) {
        taskApi.retryTask(taskId, fromView(comment));
        return Response.status(Response.Status.OK).build();
    }

    @POST
    @Timed
    @Path("retry")
    // comment is always mandatory for retry
    public BulkActionResultView retryTasks(CommentTasksView commentTasksView) {
        checkNotNull(commentTasksView.getCommentText(), "Comment is mandatory when retrying tasks.");
        // Retry uses its own filter, filterRetryTasks, rather than the general work-on-tasks
        // filter used by complete, skip and fail.
        List<String> filteredTaskIds = permissions.filterRetryTasks(commentTasksView.getTaskIds());
        if (filteredTaskIds.isEmpty()) return new BulkActionResultView(filteredTaskIds);
        return new BulkActionResultView(releaseActorService.retryTasks(filteredTaskIds, commentTasksView.getCommentText()));
    }

    @POST
    @Timed
    @Path("abort")
    // comment is always mandatory for abort
    public BulkActionResultView abortTasks(CommentTasksView commentTasksView) {
        checkNotNull(commentTasksView.getCommentText(), "Comment is mandatory when aborting tasks.");
        // Abort likewise uses filterAbortTasks to narrow the ids before the actor is called.
        List<String> filteredTaskIds = permissions.filterAbortTasks(commentTasksView.getTaskIds());
        if (filteredTaskIds.isEmpty()) return new BulkActionResultView(filteredTaskIds);
        return new BulkActionResultView(releaseActorService.abortTasks(filteredTaskIds, commentTasksView.getCommentText()));
    }

    @POST
    @Timed
    @Path("{taskId:.*Task[^/-]*}/startNow")
    public Response startNow(@PathParam("taskId") @IdParam String taskId, CommentView comment) {
        // The path segment is "startNow", but the call is taskApi.start with the converted
        // comment.
        taskApi.start(taskId, fromView(comment));
        return Response.status(Response.Status.OK).build();
    }

    @POST
    @Timed
    @Path("{taskId:.*Task[^/-]*}/reopen")
    public Response reopenTask(@PathParam("taskId") @IdParam String taskId, CommentView comment) {
        taskApi.reopenTask(taskId, fromView(comment));
        return Response.status(Response.Status.OK).build();
    }

    @POST
    @Timed
    @Path("reopen")
    // comment is always mandatory for reopen
    public BulkActionResultView reopenTasks(CommentTasksView commentTasksView) {
        // Reopening needs a non-empty comment: Strings.isNullOrEmpty rejects both null and "".
        checkArgument(!Strings.isNullOrEmpty(commentTasksView.getCommentText()), "Comment is mandatory when reopening tasks.");
        // Here the whole id list is checked instead of filtered, so ids are never dropped
        // silently. The empty-list shortcut comes after the check, so the check runs even when the
        // list is empty.
        permissions.checkReopenTasksInRelease(commentTasksView.getTaskIds());
        if (commentTasksView.getTaskIds().isEmpty())
            return new BulkActionResultView(Collections.emptyList());
        return new BulkActionResultView(releaseActorService.reopenTasks(commentTasksView.getTaskIds(), commentTasksView.getCommentText()));
    }

    @GET
    @Timed
    @Path("{taskId:.*Task[^/-]*}/comments")
    public List<CommentView> getCommentsOfTask(@PathParam("taskId") @IdParam String taskId) {
        Task task = taskService.findByIdIncludingArchived(taskId);
        permissions.checkViewTask(task);
        // Every comment on the task is mapped through the converter's full view, in the order the
        // task holds them.
        return task.getComments().stream().map(commentViewConverter::toFullView).collect(Collectors.toList());
    }

    @POST
    @Timed
    @Path("{taskId:.*Task[^/-]*}/comments")
    public CommentView addComment(@PathParam("taskId") @IdParam String taskId, CommentView commentView) {
        // The permission check takes only the id. The task is not loaded here before the actor
        // adds the comment.
        permissions.checkIsAllowedToCommentOnTask(taskId);
        Comment comment = releaseActorService.addCommentToTask(taskId, commentView.getText());
        return commentViewConverter.toFullView(comment);
    }

    @POST
    @Timed
    @Path("comments")
    public BulkActionResultView addCommentToTasks(CommentTasksView commentTasksView) {
        // Commenting in bulk follows the filter-then-shortcut shape, with a filter specific to
        // commenting.
        List<String> filteredTaskIds = permissions.filterAllowedToCommentOnTasks(commentTasksView.getTaskIds());
        if (filteredTaskIds.isEmpty()) return new BulkActionResultView(filteredTaskIds);
        return new BulkActionResultView(releaseActorService.addCommentToTasks(filteredTaskIds, commentTasksView.getCommentText()));
    }

    @PUT
    @Timed
    @Path("{taskId:.*Task[^/-]*}")
    public TaskFullView updateTask(@PathParam("taskId") @IdParam String taskId, TaskFullView updatedTask) {
        // Edit rights are checked on the owning release derived from the task id. The submitted
        // full view is converted back to a domain task before the actor applies it.
        permissions.checkEditTask(releaseIdFrom(taskId));
        Task result = releaseActorService.updateTask(taskId, tasksViewConverter.toTask(updatedTask));
        return tasksViewConverter.toFullView(result, taskAccessService.getAllowedTaskTypesForAuthenticatedUser());
    }

    @POST
    @Timed
    @Path("{taskId:.*Task[^/-]*}/changeType")
    public TaskFullView changeTaskType(@PathParam("taskId") @IdParam String taskId, @QueryParam("targetType") String targetType) {
        // The target type comes from the query string as a raw type name. The task returned by
        // taskApi is rendered with the user's allowed task types.
        Task result = taskApi.changeTaskType(taskId, targetType);
        return tasksViewConverter.toFullView(result, taskAccessService.getAllowedTaskTypesForAuthenticatedUser());
    }

    @PUT
    @Timed
    @Path("reassign")
    public BulkActionResultView reassignTasks(ReassignTasksView reassignTasks) {
        // Both the ids and the new owner take part in the check. Team and owner are then handed to
        // the actor together.
        permissions.checkReassignTasks(reassignTasks.getTaskIds(), reassignTasks.getOwner());
        if (reassignTasks.getTaskIds().isEmpty())
            return new BulkActionResultView(Collections.emptyList());
        return new BulkActionResultView(releaseActorService.reassignTasks(
                reassignTasks.getTaskIds(), reassignTasks.getTeam(), reassignTasks.getOwner()));
    }

    @PUT
    @Timed
    @Path("{taskId:.*Task[^/-]*}/owner")
    public void reassignToOwner(@PathParam("taskId") @IdParam String taskId, TaskFullView updatedTask) {
        // A missing body becomes a null owner, which is how removeOwner clears the assignment
        // through this same method.
        String newOwner = updatedTask != null ? updatedTask.getOwnerUsername() : null;
        // The check sees the intended owner, so assigning to a given user and clearing the owner
        // can be judged differently.
        permissions.checkReassignTaskToUser(taskId, newOwner);
        releaseActorService.reassignTaskToOwner(taskId, newOwner);
    }

    @DELETE
    @Timed
    @Path("{taskId:.*Task[^/-]*}/owner")
    public void removeOwner(@PathParam("taskId") @IdParam String taskId) {
        // Reuses the owner endpoint with no body. This takes the null-owner path, including its
        // permission check.
        reassignToOwner(taskId, null);
    }

    @PUT
    @Timed
    @Path("{taskId:.*Task[^/-]*}/team")
    public void reassignToTeam(@PathParam("taskId") @IdParam String taskId, TaskFullView updatedTask) {
        // findById is used rather than the archived-including lookup, so only tasks found by
        // findById can change team.
        Task task = taskService.findById(taskId);
        // Permission is checked against the task's release, not against the task or the target
        // team.
        permissions.checkReassignTaskPermission(task.getRelease());

        String previousTeam = task.getTeam();
        String newTeam = (updatedTask != null) ? updatedTask.getTeam() : null;
        // Objects.equal is null-safe, so the actor is called only on a real change. For example,
        // "Ops" to "Ops" or null to null is skipped, while "Ops" to null clears the team.
        if (!Objects.equal(newTeam, previousTeam)) {
            releaseActorService.reassignTaskToTeam(taskId, newTeam);
        }
    }

    @DELETE
    @Timed
    @Path("{taskId:.*Task[^/-]*}/team")
    public void removeTeam(@PathParam("taskId") @IdParam String taskId) {
        // Passing no body makes newTeam null, so the team is cleared only when the task currently
        // has one.
        reassignToTeam(taskId, null);
    }

    @DELETE
    public BulkActionResultView deleteTasks(List<String> taskIds) {
        permissions.checkDeleteTasks(taskIds);
        if (taskIds.isEmpty())
            return new BulkActionResultView(Collections.emptyList());
        return new BulkActionResultView(releaseActorService.deleteTasks(taskIds));
    }

    @DELETE
    @Timed
    @Path("{taskId:.*Task[^/-]*}")
    public void deleteTask(@PathParam("taskId") @IdParam String taskId) {
        taskApi.delete(taskId);
    }

    @POST
    @Timed
    @Path("poll")
    public List<TaskPollingView> poll(DomainIdsForm form) {
        // Each polling record keeps only id, status and status line. The list follows the order
        // findTasksForPolling returns.
        return taskService.findTasksForPolling(form.getIds()).stream().map(taskData -> {
            TaskPollingView view = new TaskPollingView();
            view.setId(taskData.taskId());
            view.setStatus(taskData.status());
            view.setStatusLine(taskData.statusLine());
            return view;
        }).collect(Collectors.toList());
    }

    @GET
    @Timed
    @Path("task-definitions")
    public Collection<TaskDefinition> getTaskDefinitions() {
        return taskAccessService.getTaskDefinitions();
    }

    @GET
    @Timed
    @Path("task-definitions/{scriptDefinitionType}")
    public PythonScriptDefinition getCustomScriptProperties(@PathParam("scriptDefinitionType") String scriptDefinitionType) {
        // The path text is resolved through Type.valueOf, and a fresh definition is built for that
        // type on every call.
        return new PythonScriptDefinition(Type.valueOf(scriptDefinitionType));
    }

    @GET
    @Timed
    @Path("types-access")
    public List<TaskAccessView> getTaskAccesses() {
        // Reading and writing task-type access both need the platform-wide EDIT_SECURITY
        // permission, not a release-level one.
        permissions.check(PlatformPermissions.EDIT_SECURITY);
        return taskAccessService.getTaskAccesses();
    }

    @PUT
    @Timed
    @Path("types-access")
    public void updateTaskAccesses(List<TaskAccessView> taskAccesses) {
        permissions.check(PlatformPermissions.EDIT_SECURITY);
        taskAccessService.updateTaskAccesses(taskAccesses);
    }

    @GET
    @Timed
    @Path("{taskId:.*Task[^/-]*}/release")
    public TaskReleaseView getTaskRelease(@PathParam("taskId") @IdParam String taskId) {
        // The view needs both the task and its release. Both lookups include archived items, and
        // the release id is derived from the task id.
        Task task = taskService.findByIdIncludingArchived(taskId);
        permissions.checkViewTask(task);

        Release release = releaseService.findByIdIncludingArchived(releaseIdFrom(taskId));
        return new TaskReleaseView(task, release);
    }

    /**
     * Wraps only the comment text into the v1 form type that taskApi expects.
     */
    private com.torrotro.xlrelease.api.v1.forms.Comment fromView(CommentView comment) {
        return new com.torrotro.xlrelease.api.v1.forms.Comment(comment.getText());
    }
}
