/*
 * Loads the task and refuses it unless it is planned, or if it is a group with tasks becoming a
 * non-group. It then builds a task of the target type and copies onto it every non-hidden property
 * of the base Task type. The old task leaves its container's list, and the new one is created
 * through TaskService at the same index under the same id, with a TaskCreatedEvent factory.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.TaskContainer;
import com.torrotro.xlrelease.domain.TaskGroup;
import com.torrotro.xlrelease.domain.events.TaskCreatedEvent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import static com.google.common.base.Preconditions.checkArgument;

/**
 * Replaces a planned task, in its place and under its id, by a task of another type that keeps
 * the properties every task has (title, dates, owner, team, comments, attachments, ...); a group
 * changed into another group keeps its tasks.
 */
@Service
public class TaskTypeConversionService implements TaskTypeConversion {

    private final TaskService taskService;

    @Autowired
    public TaskTypeConversionService(@Lazy TaskService taskService) {
        this.taskService = taskService;
    }

    @Override
    public Task changeActiveTaskType(String taskId, Type type) {
        Task task = taskService.findById(taskId);
        checkArgument(task.isPlanned(), "Can't change the type of task '%s' because it is %s.", task.getTitle(), task.getStatus());
        Task converted = Task.fromType(type.toString());
        boolean keepsTasks = task instanceof TaskGroup && converted instanceof TaskGroup;
        // Passes when both are groups, when the old task is not a group, or when the old group is
        // empty; only a non-empty group turning into a plain task is refused.
        checkArgument(keepsTasks || !(task instanceof TaskGroup) || ((TaskGroup) task).getTasks().isEmpty(),
                "Can't change the type of task group '%s' because it has tasks.", task.getTitle());

        // Only properties declared on the base Task type are copied, so properties belonging to
        // the old type alone are dropped.
        for (PropertyDescriptor pd : Type.valueOf(Task.class).getDescriptor().getPropertyDescriptors()) {
            if (!pd.isHidden()) {
                pd.set(converted, pd.get(task));
            }
        }
        if (keepsTasks) {
            ((TaskGroup) converted).setTasks(((TaskGroup) task).getTasks());
        }
        // The id is set after copying, so no copied property can overwrite it.
        converted.setId(taskId);

        TaskContainer container = task.getContainer();
        int position = container.getTasks().indexOf(task);
        // Removing first means the position handed to create is the old task's former index in the
        // list.
        container.getTasks().remove(position);
        return taskService.create(container, taskId, converted, position, TaskCreatedEvent::new);
    }
}
