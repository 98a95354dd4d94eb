/*
 * Minimal task projection holding only the id and title, read once from a Task at construction.
 * The id passes through the domain id serializer and deserializer in JSON. TO_TASK_VIEW lets
 * collections of tasks be mapped to views.
 */
package com.torrotro.xlrelease.views;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.base.Function;
import com.torrotro.deployit.plumbing.id.DomainIdDeserializer;
import com.torrotro.deployit.plumbing.id.DomainIdSerializer;
import com.torrotro.xlrelease.domain.Task;

public class TaskView {

    @JsonSerialize(using = DomainIdSerializer.class)
    @JsonDeserialize(using = DomainIdDeserializer.class)
    private String id;

    /**
     * Plain string with no custom serializer, unlike id.
     */
    private String title;

    /**
     * Adapter for transforming collections of tasks into views.
     */
    public static final Function<Task, TaskView> TO_TASK_VIEW = new Function<Task, TaskView>() {
        @Override
        public TaskView apply(Task task) {
            return new TaskView(task);
        }
    };

    /**
     * There is no no-arg constructor, so this class can only be built from a Task, either directly
     * or through TO_TASK_VIEW.
     */
    public TaskView(Task task) {
        this.id = task.getId();
        this.title = task.getTitle();
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
