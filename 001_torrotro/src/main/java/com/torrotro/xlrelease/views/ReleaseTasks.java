/*
 * Copies only the release's id and title when constructed and keeps the task list as given, so a
 * result groups tasks under a release without holding the release itself.
 */
package com.torrotro.xlrelease.views;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.torrotro.deployit.plumbing.id.DomainIdSerializer;
import com.torrotro.xlrelease.domain.Release;

import java.util.List;

/**
 * The tasks of one release that a task search found, with the release's id and title.
 */
public class ReleaseTasks {
    /**
     * The id is written through DomainIdSerializer, like the other ids in these views.
     */
    @JsonSerialize(using = DomainIdSerializer.class)
    private final String id;
    private final String title;
    private final List<TaskFullView> tasks;

    public ReleaseTasks(Release release, List<TaskFullView> tasks) {
        this.id = release.getId();
        this.title = release.getTitle();
        this.tasks = tasks;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public List<TaskFullView> getTasks() {
        return tasks;
    }
}
