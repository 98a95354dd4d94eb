package com.torrotro.xlrelease.domain.tasks;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.views.TaskFullView;

import java.util.List;

/**
 * Converts between a task and its full view, in both directions. getTaskType selects the converter
 * for a task type.
 */
public interface TaskViewConverter<T extends Task>  {

    /**
     * Convert a {@link Task} to {@link TaskFullView}.
     * @param task The task we want to convert.
     * @param allowedTaskTypesForAuthenticatedUser All allowed task types for the authenticated user.
     * @return A {@link TaskFullView}.
     */
    TaskFullView toFullView(T task, List<Type> allowedTaskTypesForAuthenticatedUser);

    /**
     * Builds a task from the fields of the view.
     */
    T toTask(TaskFullView view);
    
    Type getTaskType();
}
