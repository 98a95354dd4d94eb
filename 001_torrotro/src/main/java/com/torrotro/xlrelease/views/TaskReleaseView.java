/*
 * Snapshots, at construction, the id of a task and five facts about a release. Every field is
 * final and there are no setters, so later changes to the task or the release do not reach this
 * view.
 */
package com.torrotro.xlrelease.views;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.torrotro.deployit.plumbing.id.DomainIdSerializer;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;

/**
 * The release that holds a task, live or archived: its id, title and status, and whether it is a
 * template or archived.
 */
public class TaskReleaseView {
    /**
     * Both ids are written through DomainIdSerializer.
     */
    @JsonSerialize(using = DomainIdSerializer.class)
    private final String taskId;
    @JsonSerialize(using = DomainIdSerializer.class)
    private final String releaseId;
    private final String releaseTitle;
    private final ReleaseStatus releaseStatus;
    private final boolean template;
    private final boolean archived;

    /**
     * The task is read only for its id, and nothing here checks that the release passed really
     * holds it, so the caller must pair them.
     */
    public TaskReleaseView(Task task, Release release) {
        this.taskId = task.getId();
        this.releaseId = release.getId();
        this.releaseTitle = release.getTitle();
        this.releaseStatus = release.getStatus();
        this.template = release.isTemplate();
        this.archived = release.isArchived();
    }

    public String getTaskId() {
        return taskId;
    }

    public String getReleaseId() {
        return releaseId;
    }

    public String getReleaseTitle() {
        return releaseTitle;
    }

    public ReleaseStatus getReleaseStatus() {
        return releaseStatus;
    }

    public boolean isTemplate() {
        return template;
    }

    public boolean isArchived() {
        return archived;
    }
}
