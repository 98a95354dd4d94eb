/*
 * Comment reads and writes go through ReleaseRepository, which saves the whole release that holds
 * the task.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.domain.Task;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Comments, stored with the release of their task.
 */
@Repository
public class CommentRepository {
    private final ReleaseRepository releaseRepository;

    @Autowired
    public CommentRepository(ReleaseRepository releaseRepository) {
        this.releaseRepository = releaseRepository;
    }

    public Comment findById(String commentId) {
        return releaseRepository.findItem(commentId, Comment.class);
    }

    /** Adds the comment to the task as stored, keeping what was saved since; the task's release takes the new token. */
    public void create(Task task, Comment comment) {
        // Reads the task from storage rather than using the caller's copy, so the comment is added
        // to the current stored release and the token check passes against it.
        Task stored = releaseRepository.findItem(task.getId(), Task.class);
        stored.getComments().add(comment);
        // The caller's release takes the saved token so that its next save is not rejected as a
        // conflict.
        ConfigurationRepository.withToken(task.getRelease(), releaseRepository.update(stored.getRelease()).get$token());
    }

    public void update(Task task, Comment comment) {
        releaseRepository.update(task.getRelease());
    }
}
