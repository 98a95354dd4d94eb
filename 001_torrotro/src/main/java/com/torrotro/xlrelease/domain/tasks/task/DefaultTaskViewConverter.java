/*
 * Converts plain Task objects to and from the full view using only the base converter's behaviour;
 * fromView reads nothing from the view and builds a new task with builder defaults.
 */
package com.torrotro.xlrelease.domain.tasks.task;

import com.torrotro.xlrelease.builder.TaskBuilder;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.views.TaskFullView;
import com.torrotro.xlrelease.views.converters.BaseTaskViewConverter;

import org.springframework.stereotype.Component;

@Component
public class DefaultTaskViewConverter extends BaseTaskViewConverter<Task> {

    @Override
    protected Class<Task> getTaskClass() {
        return Task.class;
    }

    @Override
    protected Task fromView(TaskFullView view) {
        return TaskBuilder.newTask().build();
    }
}
