/*
 * Serves the REST endpoints under /api/v1/tasks/ and the matching public script methods for
 * reading and changing release tasks: attachments, lifecycle transitions, comments, assignment,
 * gate dependencies and gate conditions. Most operations first derive the owning release id from
 * the task, dependency or condition id with releaseIdFrom and pass it to a PermissionChecker
 * check. Reads then go through TaskRepository, ReleaseService or GateConditionService, and changes
 * are handed to ReleaseActorService. Public members without HTTP annotations take the id from the
 * object they receive and delegate to the annotated endpoint of the same name, so they run the
 * same checks.
 */
package com.torrotro.xlrelease.api.v1;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlplatform.documentation.PublicApi;
import com.torrotro.xlplatform.documentation.PublicApiMember;
import com.torrotro.xlplatform.documentation.ShowOnlyPublicApiMembers;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.api.ApiService;
import com.torrotro.xlrelease.api.v1.forms.Comment;
import com.torrotro.xlrelease.api.v1.forms.Condition;
import com.torrotro.xlrelease.api.v1.forms.StartTask;
import com.torrotro.xlrelease.domain.Attachment;
import com.torrotro.xlrelease.domain.Dependency;
import com.torrotro.xlrelease.domain.GateCondition;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.UserInputTask;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.TaskRepository;
import com.torrotro.xlrelease.rest.AllCILevels;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.service.GateConditionService;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.service.UploadService;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.jboss.resteasy.spi.BadRequestException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.deployit.checks.Checks.checkNotNull;
import static com.torrotro.xlrelease.repository.Ids.releaseIdFrom;
import static com.torrotro.xlrelease.variable.VariableHelper.containsVariables;

@Path("/api/v1/tasks/")
@AllCILevels
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Controller
@PublicApi
@ShowOnlyPublicApiMembers
public class TaskApi implements ApiService {
    private static final Logger logger = LoggerFactory.getLogger(TaskApi.class);

    /**
     * Returned by serviceName.
     */
    public static final String SERVICE_NAME = "taskApi";

    private ReleaseActorService releaseActorService;
    private GateConditionService gateConditionService;
    private TaskRepository taskRepository;
    private PermissionChecker permissions;
    private ReleaseService releaseService;
    private UploadService uploadService;


    /**
     * Spring injects all six collaborators through this constructor; the class holds no other
     * state.
     */
    @Autowired
    public TaskApi(ReleaseActorService releaseActorService, TaskRepository taskRepository, PermissionChecker permissions, GateConditionService gateConditionService, UploadService uploadService,
                   ReleaseService releaseService) {
        this.releaseActorService = releaseActorService;
        this.taskRepository = taskRepository;
        this.permissions = permissions;
        this.gateConditionService = gateConditionService;
        this.uploadService = uploadService;
        this.releaseService = releaseService;
    }

    @Override
    public String serviceName() {
        return SERVICE_NAME;
    }

    /**
     * Multipart upload endpoint; the edit permission on the task's release is checked before the
     * request body is read.
     */
    @POST
    @Path("{taskId:.*/Task[^/]*}/attachments")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Timed
    public List<Attachment> addAttachments(@PathParam("taskId") String taskId, @Context HttpServletRequest request) throws IOException, FileUploadException {
        permissions.checkEditTask(releaseIdFrom(taskId));
        // The streaming iterator reads the form parts lazily, so the files are consumed inside
        // uploadService.addAttachment rather than buffered here.
        ServletFileUpload upload = new ServletFileUpload();
        FileItemIterator fileItems = upload.getItemIterator(request);
        List<Attachment> attachments = uploadService.addAttachment(taskId, fileItems);
        // An empty result means the multipart body held no file part, which is reported as 400
        // instead of returning an empty list.
        if (attachments.isEmpty()) {
            logger.debug("No attachments uploaded caused by incorrect form body");
            throw new BadRequestException("Expected file upload");
        }
        return attachments;
    }

    /**
     * Script variant taking the file as a byte array; it requires the same edit-task permission as
     * the multipart endpoint.
     */
    @PublicApiMember
    @Timed
    public Attachment addAttachment(String taskId, String fileName, byte[] fileByteArray) throws IOException {
        permissions.checkEditTask(releaseIdFrom(taskId));
        return uploadService.addAttachment(taskId, fileName, fileByteArray);
    }

    @DELETE
    @Path("{taskId:.*/Task[^/]*}/attachments/{attachmentId:.*/Attachment[^/]*}")
    @PublicApiMember
    @Timed
    public void deleteAttachment(@PathParam("taskId") String taskId, @PathParam("attachmentId") String attachmentId) {
        // The release id is computed once and used for both the EDIT_RELEASE_TASK check and the
        // actor call.
        String releaseId = releaseIdFrom(taskId);
        permissions.check(XLReleasePermissions.EDIT_RELEASE_TASK, releaseId);
        releaseActorService.deleteAttachmentFromTask(releaseId, taskId, attachmentId);
    }

    @GET
    @Path("/{taskId:.*/Task[^/]*}")
    @PublicApiMember
    @Timed
    public Task getTask(@PathParam("taskId") String taskId) {
        // Only view permission on the owning release is needed to read a task.
        permissions.checkView(releaseIdFrom(taskId));
        return taskRepository.findById(taskId);
    }

    /**
     * If targetPosition is absent from the query, JAX-RS supplies 0 for the primitive int.
     */
    @POST
    @Path("{taskId:.*/Task[^/]*}/copy")
    @PublicApiMember
    @Timed
    public Task copyTask(@PathParam("taskId") String taskId, @QueryParam("targetContainerId") String targetContainerId, @QueryParam("targetPosition") int targetPosition) {
        String releaseId = releaseIdFrom(taskId);
        // The copy permission is checked against the release of the source task.
        permissions.checkCopyTask(releaseId);
        return releaseActorService.copyTask(taskId, targetContainerId, targetPosition);
    }

    @PUT
    @Path("/{taskId:.*/Task[^/]*}")
    @Timed
    public Task updateTask(@PathParam("taskId") String taskId, Task task) {
        permissions.checkEditTask(releaseIdFrom(taskId));
        return releaseActorService.updateTask(taskId, task);
    }

    /**
     * Uses the id carried by the task body, so the permission check and update target the task it
     * names.
     */
    @PublicApiMember
    @Timed
    public Task updateTask(Task task) {
        return updateTask(task.getId(), task);
    }

    @POST
    @Path("{taskId:.*/Task[^/]*}/changeType")
    @PublicApiMember
    @Timed
    public Task changeTaskType(@PathParam("taskId") String taskId, @QueryParam("targetType") String targetType) {
        // The argument check runs before any permission check; Type.valueOf then resolves the type
        // name given in targetType.
        checkArgument(!Strings.isNullOrEmpty(targetType), "Query parameter targetType must be provided");
        permissions.checkEditTask(releaseIdFrom(taskId));
        return releaseActorService.changeTaskType(taskId, Type.valueOf(targetType));
    }

    @POST
    @Path("/{containerId:.*?}/tasks")
    @PublicApiMember
    @Timed
    public Task addTask(@PathParam("containerId") String containerId, Task task) {
        String releaseId = Ids.releaseIdFrom(containerId);
        // View, edit and edit-task permissions on the release must all pass before the task is
        // created.
        permissions.checkView(releaseId);
        permissions.checkEdit(releaseId);
        permissions.checkEditTask(releaseId);
        return releaseActorService.createTask(containerId, task, null);
    }

    @POST
    @Path("/{taskId:.*/Task[^/]*}/complete")
    @PublicApiMember
    @Timed
    public Task completeTask(@PathParam("taskId") String taskId, Comment comment) {
        // Order matters: a missing body fails first, then the work permission, and only then is
        // the task loaded to validate its required variables.
        checkNotNull(comment, "Comment is mandatory when completing a task.");
        permissions.checkIsAllowedToWorkOnTask(taskId);
        checkArgument(areAllRequiredVariablesSet(taskId), "All required values must be set before completing the task");
        return releaseActorService.completeTask(taskId, comment.getComment());
    }

    /**
     * True for every task that is not a UserInputTask; for a user input task with two variables
     * where one requires a value and is empty, noneMatch yields false and completeTask throws.
     */
    private boolean areAllRequiredVariablesSet(String taskId) {
        Task task = taskRepository.findById(taskId);
        return !isUserInputTask(task) || ((UserInputTask) task).getVariables().stream().noneMatch(v -> v.getRequiresValue() && v.isValueEmpty());
    }

    private boolean isUserInputTask(Task task){
        return task instanceof UserInputTask;
    }

    @POST
    @Path("/{taskId:.*/Task[^/]*}/skip")
    @PublicApiMember
    @Timed
    public Task skipTask(@PathParam("taskId") String taskId, Comment comment) {
        // Only the Comment object must be present; unlike abort, retry and reopen, an empty
        // comment text is accepted.
        checkNotNull(comment, "Comment is mandatory when skipping a task.");
        permissions.checkIsAllowedToWorkOnTask(taskId);
        return releaseActorService.skipTask(taskId, comment.getComment());
    }

    @POST
    @Path("/{taskId:.*/Task[^/]*}/fail")
    @PublicApiMember
    @Timed
    public Task failTask(@PathParam("taskId") String taskId, Comment comment) {
        checkNotNull(comment, "Comment is mandatory when failing a task.");
        permissions.checkIsAllowedToWorkOnTask(taskId);
        return releaseActorService.failTaskManually(taskId, comment.getComment());
    }

    @POST
    @Path("/{taskId:.*/Task[^/]*}/abort")
    @PublicApiMember
    @Timed
    public Task abortTask(@PathParam("taskId") String taskId, Comment comment) {
        checkNotNull(comment, "Comment is mandatory when aborting a task.");
        permissions.checkIsAllowedToWorkOnTask(taskId);
        // Abort also demands non-empty comment text, checked after the permission check.
        checkArgument(!Strings.isNullOrEmpty(comment.getComment()), "Comment is mandatory when aborting a task.");
        return releaseActorService.abortTask(taskId, comment.getComment());
    }

    @PublicApiMember
    @POST
    @Path("/{taskId:.*/Task[^/]*}/retry")
    @Timed
    public Task retryTask(@PathParam("taskId") String taskId, Comment comment) {
        checkNotNull(comment, "Comment is mandatory when retrying a task.");
        // Retry uses its own permission check, not the work-on-task check used by complete, skip,
        // fail and abort.
        permissions.checkRetryTask(taskId);
        checkArgument(!Strings.isNullOrEmpty(comment.getComment()), "Comment is mandatory when retrying a task.");
        return releaseActorService.retryTask(taskId, comment.getComment());
    }

    @PublicApiMember
    @POST
    @Path("/{taskId:.*/Task[^/]*}/startNow")
    @Timed
    public Task start(@PathParam("taskId") String taskId, Comment comment) {
        // Starts a pending task now; it uses the start-task permission instead of the work-on-task
        // one.
        checkNotNull(comment, "Comment is mandatory when starting a pending task.");
        permissions.checkIsAllowedToStartTask(taskId);
        return releaseActorService.startTask(taskId, comment.getComment());
    }

    @PublicApiMember
    @Timed
    public Task start(Task task, List<Variable> variables) {
        // Wraps the variables in a StartTask so the call resolves to the /start overload, which
        // runs the work permission check.
        return start(task.getId(), new StartTask(variables));
    }

    @POST
    @Path("/{taskId:.*/Task[^/]*}/start")
    @Timed
    public Task start(@PathParam("taskId") String taskId, StartTask startTask) {
        // Hands the submitted variables to the actor together with the start request.
        permissions.checkIsAllowedToWorkOnTask(taskId);
        return releaseActorService.startTaskWithInput(taskId, startTask.getVariables());
    }

    @PublicApiMember
    @POST
    @Path("/{taskId:.*/Task[^/]*}/reopen")
    @Timed
    public Task reopenTask(@PathParam("taskId") String taskId, Comment comment) {
        // The reopen permission is checked before the comment is validated, so an unauthorized
        // caller gets the permission error even with an empty comment.
        permissions.checkReopenTaskInRelease(releaseIdFrom(taskId));
        checkNotNull(comment, "Comment is mandatory when reopening a task.");
        checkArgument(!Strings.isNullOrEmpty(comment.getComment()), "Comment is mandatory when reopening a task.");
        return releaseActorService.reopenTask(taskId, comment.getComment());
    }

    @GET
    @Path("/{taskId:.*/Task[^/]*}/variables")
    @PublicApiMember
    @Timed
    public List<Variable> getVariables(@PathParam("taskId") String taskId) {
        // The task is loaded before the permission check because checkViewTask takes the task
        // object rather than an id.
        Task task = taskRepository.findById(taskId);
        permissions.checkViewTask(task);
        return task.getInputVariables();
    }

    @POST
    @Path("/{taskId:.*/Task[^/]*}/comment")
    @PublicApiMember
    @Timed
    public Task commentTask(@PathParam("taskId") String taskId, Comment comment) {
        permissions.checkIsAllowedToCommentOnTask(taskId);
        checkNotNull(comment, "Comment is mandatory when commenting on a task.");
        releaseActorService.addCommentToTask(taskId, comment.getComment());
        // The task is read back after the comment is added, so the response shows the task as it
        // is after the comment.
        return taskRepository.findById(taskId);
    }

    @POST
    @Path("/{taskId:.*/Task[^/]*}/assign/{username: .*?}")
    @PublicApiMember
    @Timed
    public Task assignTask(@PathParam("taskId") String taskId, @PathParam("username") String username) {
        // The reassignment permission is checked against both the task and the target username.
        permissions.checkReassignTaskToUser(taskId, username);
        return releaseActorService.reassignTaskToOwner(taskId, username);
    }

    @GET
    @Path("/byTitle")
    @PublicApiMember
    @Timed
    public List<Task> searchTasksByTitle(@QueryParam("taskTitle") String taskTitle, @QueryParam("phaseTitle") String phaseTitle, @QueryParam("releaseId") String releaseId) {
        // taskTitle and releaseId must be non-empty; phaseTitle is not validated and is passed to
        // getTasksByTitle as given.
        checkArgument(!Strings.isNullOrEmpty(taskTitle), "Query parameter taskTitle must be provided");
        checkArgument(!Strings.isNullOrEmpty(releaseId), "Query parameter releaseId must be provided");
        Release release = releaseService.findById(releaseId);
        // The release is loaded first and then checked for view permission.
        permissions.checkView(release);
        return release.getTasksByTitle(phaseTitle, taskTitle);
    }

    /**
     * Builds a task of the default type "xlrelease.Task".
     */
    @PublicApiMember
    @Timed
    public Task newTask() {
        return newTask("xlrelease.Task");
    }

    /**
     * Creates a task object of the given type titled "New task" without calling any service or
     * permission check.
     */
    @PublicApiMember
    @Timed
    public Task newTask(String type) {
        Task task = Task.fromType(type);
        task.setTitle("New task");
        return task;
    }

    public Comment newComment(String commentText) {
        return new Comment(commentText);
    }

    @DELETE
    @Path("/{taskId:.*/Task[^/]*}")
    @PublicApiMember
    @Timed
    public void delete(@PathParam("taskId") String taskId) {
        // Deleting a task needs edit permission on the whole release, not the edit-task
        // permission.
        permissions.checkEdit(releaseIdFrom(taskId));
        releaseActorService.deleteTask(taskId);
    }

    @DELETE
    @Path("/{dependencyId:.*/Dependency[^/]*}")
    @PublicApiMember
    @Timed
    public void deleteDependency(@PathParam("dependencyId") String dependencyId) {
        // The dependency's parent id is the owning task; the permission is checked before the task
        // is loaded and verified to be a gate.
        permissions.checkEditTask(releaseIdFrom(dependencyId));
        String taskId = Ids.getParentId(dependencyId);
        Task task = taskRepository.findById(taskId);
        checkArgument(task.isGate(), "Can only delete a dependency from a GateTask, not a " + task.getTaskType().toString());
        releaseActorService.deleteDependency(taskId, dependencyId);
    }

    @POST
    @Path("/{taskId:.*/Task[^/]*}/dependencies/{targetId:.*?}")
    @PublicApiMember
    @Timed
    public Dependency addDependency(@PathParam("taskId") String taskId, @PathParam("targetId") String targetId) {
        permissions.checkEditTask(releaseIdFrom(taskId));
        // View permission on the target's release is checked only when targetId contains no
        // variables.
        if(!containsVariables(targetId)) {
            permissions.checkView(releaseIdFrom(targetId));
        }
        Task task = taskRepository.findById(taskId);
        checkArgument(task.isGate(), "Can only add a dependency to a GateTask, not a " + task.getTaskType().toString());
        return releaseActorService.createDependency(taskId, targetId);
    }

    @POST
    @Path("{taskId:.*/Task[^/]*}/conditions")
    @PublicApiMember
    @Timed
    public GateCondition addCondition(@PathParam("taskId") String taskId, Condition condition) {
        permissions.checkEditTask(releaseIdFrom(taskId));
        Task task = taskRepository.findById(taskId);
        checkArgument(task.isGate(), "Can only add a condition to a GateTask, not a " + task.getType());
        // The condition is first created empty, then its title and checked flag are copied from
        // the form in a second update through the actor.
        GateCondition gateCondition = releaseActorService.createGateCondition(taskId);
        gateCondition.setTitle(condition.getTitle());
        gateCondition.setChecked(condition.isChecked());
        return releaseActorService.updateGateCondition(gateCondition.getId(), gateCondition);
    }

    @POST
    @Path("/{conditionId:.*/GateCondition[^/]*}")
    @Timed
    public GateCondition updateCondition(@PathParam("conditionId") String conditionId, Condition condition) {
        // A condition's parent is its gate task, and any user allowed to work on that gate may
        // toggle the checked flag.
        String gateId = Ids.getParentId(conditionId);
        permissions.checkIsAllowedToWorkOnTask(gateId);

        GateCondition previousCondition = gateConditionService.findById(conditionId);
        previousCondition.setChecked(condition.isChecked());
        // Objects.equal treats two null titles as equal; only a real title change also needs
        // edit-task permission, so toggling checked alone passes with the work permission.
        if(!Objects.equal(previousCondition.getTitle(), condition.getTitle())) {
            permissions.checkEditTask(releaseIdFrom(conditionId));
            previousCondition.setTitle(condition.getTitle());
        }
        return releaseActorService.updateGateCondition(conditionId, previousCondition);
    }

    /**
     * Script variant: it runs the same two-level permission check but passes the caller's
     * condition object itself to the actor instead of copying fields onto the stored one.
     */
    @PublicApiMember
    @Timed
    public GateCondition updateCondition(GateCondition condition) {
        String conditionId = condition.getId();
        permissions.checkIsAllowedToWorkOnTask(Ids.getParentId(conditionId));
        GateCondition previousCondition = gateConditionService.findById(conditionId);
        if(!Objects.equal(previousCondition.getTitle(), condition.getTitle())) {
            permissions.checkEditTask(releaseIdFrom(conditionId));
        }
        return releaseActorService.updateGateCondition(conditionId, condition);
    }

    @DELETE
    @Path("{conditionId:.*/GateCondition[^/]*?}")
    @PublicApiMember
    @Timed
    public void deleteCondition(@PathParam("conditionId") String conditionId) {
        // Deleting a condition needs only edit-task permission on the release.
        permissions.checkEditTask(releaseIdFrom(conditionId));
        releaseActorService.deleteGateCondition(conditionId);
    }
}
