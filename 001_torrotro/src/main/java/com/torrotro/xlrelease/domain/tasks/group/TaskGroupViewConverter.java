/*
 * Shared base for group task converters: after the base conversion, it turns each subtask of the
 * group into a full view through the injected tasks converter.
 */
package com.torrotro.xlrelease.domain.tasks.group;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.TaskGroup;
import com.torrotro.xlrelease.views.TaskFullView;
import com.torrotro.xlrelease.views.converters.BaseTaskViewConverter;
import com.torrotro.xlrelease.views.converters.TasksViewConverter;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

abstract class TaskGroupViewConverter<T extends TaskGroup> extends BaseTaskViewConverter<T> {
    /**
     * Injected by Spring into the field after construction, so toFullView can only run once
     * injection has happened.
     */
    @Autowired
    private TasksViewConverter tasksViewConverter;

    @Override
    public TaskFullView toFullView(T task, List<Type> allowedTaskTypesForAuthenticatedUser) {
        TaskFullView v = super.toFullView(task, allowedTaskTypesForAuthenticatedUser);
        // Subtasks keep their order, and the caller's allowed task types are passed unchanged to
        // each subtask conversion.
        v.setTasks(task.getTasks().stream()
                .map((subtask) -> tasksViewConverter.toFullView(subtask, allowedTaskTypesForAuthenticatedUser))
                .collect(Collectors.toList()));
        return v;
    }
}
