package com.torrotro.xlrelease.repository;

import com.google.common.io.ByteStreams;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.local.LocalFile;
import com.torrotro.xlrelease.domain.Attachment;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.TransientDataAccessResourceException;
import org.springframework.stereotype.Repository;
import org.springframework.util.FileSystemUtils;

/**
 * Attachments: their metadata is stored with their release, their content as a file under the
 * server home, in repository/attachments/ and the attachment's id, named as uploaded.
 */
@Repository
public class AttachmentRepository {
    /**
     * A relative path, so it resolves against the process's working directory.
     */
    public static final File ROOT = new File("repository", "attachments");

    private final ReleaseRepository releaseRepository;

    @Autowired
    public AttachmentRepository(ReleaseRepository releaseRepository) {
        this.releaseRepository = releaseRepository;
    }

    public Attachment findById(String attachmentId) {
        return releaseRepository.findItem(attachmentId, Attachment.class);
    }

    /**
     * Saves the whole release, which must already hold the attachment; the attachment is returned
     * as given.
     */
    public Attachment create(Release release, Attachment attachment) {
        releaseRepository.update(release);
        return attachment;
    }

    public Attachment create(Release release, Task task, Attachment attachment) {
        return create(release, attachment);
    }

    /**
     * Saves the release without the attachment; its content goes once no task of the release uses
     * it any more.
     */
    public void delete(Release release, Attachment attachment) {
        releaseRepository.update(release);
        // Checked after the save, against the release's current attachments: the content is
        // removed only when no attachment with that id is left in the release.
        if (release.getAttachments().stream().noneMatch(a -> attachment.getId().equals(a.getId()))) {
            FileSystemUtils.deleteRecursively(new File(ROOT, attachment.getId()));
        }
    }

    /**
     * Copies the content of each attachment that is not stored yet (an upload, an import or a copy
     * from a template) to its place, and points the attachment at it. A content that cannot be read
     * (for example one over the size limit) fails the save.
     */
    static void storeFiles(Release release) {
        for (Attachment attachment : release.getAttachments()) {
            OverthereFile file = attachment.getFile();
            File target = new File(new File(ROOT, attachment.getId()), file == null ? "" : file.getName());
            // Skips attachments without content and those already pointing at their target, so
            // saving a release again copies nothing twice.
            if (file == null || target.equals(file instanceof LocalFile ? ((LocalFile) file).getFile() : null)) {
                continue;
            }
            File dir = target.getParentFile();
            // The content is written to <id>.partial beside the id directory and then moved over
            // the target, so the target never holds a half-written file.
            File partial = new File(dir.getParentFile(), dir.getName() + ".partial");
            try {
                // Emptying the directory first leaves at most one file in it, and resolveFiles
                // relies on this by taking the first file it lists.
                FileSystemUtils.deleteRecursively(dir);
                dir.mkdirs();
                try (InputStream in = file.getInputStream(); OutputStream out = Files.newOutputStream(partial.toPath())) {
                    ByteStreams.copy(in, out);
                }
                Files.move(partial.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                partial.delete();
                throw new TransientDataAccessResourceException("Cannot store attachment " + attachment.getId(), e);
            }
            // Pointing the attachment at the stored copy makes the check above skip it on the next
            // save.
            attachment.setFile(new LocalFile(target));
        }
    }

    /** Points each attachment at its content, stored below the root (ROOT, or the archive's). */
    public static void resolveFiles(Release release, File root) {
        for (Attachment attachment : release.getAttachments()) {
            // listFiles gives null when the directory does not exist; in that case, as with an
            // empty directory, the attachment keeps its current file.
            File[] files = new File(root, attachment.getId()).listFiles();
            if (files != null && files.length > 0) {
                attachment.setFile(new LocalFile(files[0]));
            }
        }
    }

    static void deleteFiles(String releaseId) {
        FileSystemUtils.deleteRecursively(new File(ROOT, releaseId));
    }
}
