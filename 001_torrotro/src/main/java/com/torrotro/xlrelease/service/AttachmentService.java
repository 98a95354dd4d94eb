/*
 * Finds, uploads and deletes file attachments on releases and their tasks. Uploads go through
 * `attachToRelease`, which wraps the stream in a size limiter, assigns a new ID under the release
 * and adds the attachment to the release's list. `attach` then links it to an optional task,
 * persists it and publishes `AttachmentCreatedEvent`. Deletions first change the in-memory release
 * or task, then remove through `AttachmentRepository` and publish `AttachmentDeletedEvent`.
 */
package com.torrotro.xlrelease.service;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Preconditions;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.io.StreamWrappingOverthereFile;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.Attachment;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.events.AttachmentCreatedEvent;
import com.torrotro.xlrelease.domain.events.AttachmentDeletedEvent;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.AttachmentRepository;
import com.torrotro.xlrelease.repository.AttachmentSizeLimiter;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.ReleaseRepository;

import java.io.InputStream;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.TransientDataAccessResourceException;
import org.springframework.stereotype.Service;

@Service
public class AttachmentService {

    private static final Logger logger = LoggerFactory.getLogger(AttachmentService.class);
    private AttachmentRepository attachmentRepository;
    private ReleaseRepository releaseRepository;
    private ArchivingService archivingService;
    private CiIdService ciIdService;
    private XLReleaseEventBus eventBus;

    @Autowired
    public AttachmentService(AttachmentRepository attachmentRepository,
                             ReleaseRepository releaseRepository,
                             ArchivingService archivingService,
                             CiIdService ciIdService,
                             XLReleaseEventBus eventBus) {
        this.attachmentRepository = attachmentRepository;
        this.releaseRepository = releaseRepository;
        this.archivingService = archivingService;
        this.ciIdService = ciIdService;
        this.eventBus = eventBus;
    }

    @Timed
    public Attachment findById(String attachmentId) {
        return attachmentRepository.findById(attachmentId);
    }

    /**
     * Tries the live repository first and consults the archive only when that throws
     * `NotFoundException`. If the archive lacks the attachment too, a new `NotFoundException` is
     * thrown with the original as its cause.
     */
    @Timed
    public Attachment findByIdIncludingArchived(String attachmentId) {
        try {
            return findById(attachmentId);
        } catch (NotFoundException e) {
            if (archivingService.attachmentExists(attachmentId)) {
                return archivingService.getAttachment(attachmentId);
            } else {
                throw new NotFoundException(String.format("Attachment [%s] does not exist in the repository or archive", attachmentId), e);
            }
        }
    }

    /**
     * `ciId` may be a release ID or a task ID. The release is always resolved from it, and only a
     * non-release ID is looked up as a task, so the attachment lands on the release alone or on
     * both the release and that task.
     */
    @Timed
    public Attachment attach(String ciId, String filename, String contentType, InputStream stream) {
        Release release = findReleaseById(Ids.releaseIdFrom(ciId));
        Task task = null;
        if (!Ids.isReleaseId(ciId)) {
            task = release.getTask(ciId);
        }
        return attach(release, task, filename, contentType, stream);
    }

    /**
     * With a null task the attachment belongs only to the release. Otherwise it is in both the
     * release's list and the task's list.
     */
    @Timed
    public Attachment attach(Release release, @Nullable Task task, String filename, String contentType, InputStream bytes) {
        Attachment attachment = attachToRelease(release, filename, contentType, bytes);

        // The event container defaults to the release and switches to the task ID when a task is
        // given.
        String attachmentContainerId = release.getId(); // Container ID for the attachment can be a release Id or a task id

        if (task != null) {
            task.getAttachments().add(attachment);
            attachmentContainerId = task.getId();
        }
        attachment.setRelease(release);
        attachment.setExportFilename(attachment.buildExportFileName());

        try {
            Attachment savedAttachment;
            // The task-aware `create` overload is used whenever a task was given.
            if (null != task) {
                savedAttachment = attachmentRepository.create(release, task, attachment);
            } else {
                savedAttachment = attachmentRepository.create(release, attachment);
            }
            eventBus.publish(new AttachmentCreatedEvent(attachmentContainerId, savedAttachment));
            return savedAttachment;
        } catch (TransientDataAccessResourceException e) {
            logger.error(e.getMessage());
            throw new RuntimeException(e.getCause().getMessage());
        }
    }

    private Attachment attachToRelease(Release release, String filename, String contentType, InputStream bytes) {
        // The upload stream is wrapped in `AttachmentSizeLimiter` before being handed to the file,
        // so every read of the content goes through the limiter.
        AttachmentSizeLimiter limiter = new AttachmentSizeLimiter(bytes);
        StreamWrappingOverthereFile file = new StreamWrappingOverthereFile(filename, limiter);

        Attachment attachment = new Attachment(file, contentType);
        // The unique ID is generated with the release ID as parent.
        String attachmentId = ciIdService.getUniqueId(Type.valueOf(Attachment.class), release.getId());
        attachment.setId(attachmentId);

        release.getAttachments().add(attachment);

        return attachment;
    }

    /**
     * Fails with `IllegalStateException` from `checkState` while any task of the release still
     * uses the attachment. Only attachments referenced by no task can be deleted here.
     */
    @Timed
    public void deleteAttachment(String releaseId, String attachmentId) {
        Release release = findReleaseById(releaseId);
        Set<Task> tasksUsingAttachment = release.getTasksUsingAttachment(attachmentId);
        Preconditions.checkState(tasksUsingAttachment.isEmpty(), String.format("Attachment '%s' is used by tasks : %s", attachmentId, tasksUsingAttachment.toString()));

        logger.info("Deleting attachment reference '{}' from release '{}'", attachmentId, releaseId);

        release.deleteAttachment(attachmentId);

        // The stored attachment is loaded by ID after the release reference is dropped; the delete
        // and the event both use it.
        Attachment attachment = findById(attachmentId);
        attachmentRepository.delete(release, attachment);

        eventBus.publish(new AttachmentDeletedEvent(releaseId, attachment));
    }

    @Timed
    public void deleteAttachmentFromTask(String releaseId, String taskId, String attachmentId) {
        Release release = findReleaseById(releaseId);

        Task task = release.getTask(taskId);
        // Deleting from an in-progress task is refused.
        Preconditions.checkState(!task.isInProgress(), "Can't delete an attachment from a running task.");

        Set<Task> tasksUsingAttachment = release.getTasksUsingAttachment(attachmentId);
        // The task must be among the attachment's users, otherwise the call fails with a message
        // naming both IDs.
        Preconditions.checkState(tasksUsingAttachment.contains(task), String.format("Attachment '%s' found on release, but not found on task '%s'", attachmentId, taskId));

        // The attachment object is taken from the task's own list, so a missing entry raises
        // `NotFoundException`.
        Attachment attachment = task.getAttachments().stream().filter(at -> attachmentId.equals(at.getId())).findFirst().orElseThrow(() -> new NotFoundException("Attachment [%s] not found", attachmentId));

        // With this task as the only user (set size 1), the attachment is removed from the
        // release, the task and the repository. With two or more users, only this task's reference
        // goes, and the release keeps the attachment for the others.
        if (tasksUsingAttachment.size() == 1) {
            logger.info("Deleting attachment reference '{}' from release '{}'", attachmentId, releaseId);
            release.deleteAttachment(attachmentId);
            task.deleteAttachment(attachmentId);
            attachmentRepository.delete(release, attachment);
        } else {
            logger.info("Deleting attachment reference '{}' from task '{}'", attachmentId, taskId);
            task.deleteAttachment(attachmentId);
            attachmentRepository.delete(task.getRelease(), attachment);
        }

        // The event is keyed by the task ID in both branches, whereas `deleteAttachment` keys it
        // by the release ID.
        eventBus.publish(new AttachmentDeletedEvent(taskId, attachment));
    }

    private Release findReleaseById(String releaseId) {
        return releaseRepository.findById(releaseId);
    }
}
