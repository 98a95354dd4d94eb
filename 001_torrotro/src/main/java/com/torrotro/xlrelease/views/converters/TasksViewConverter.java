package com.torrotro.xlrelease.views.converters;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.tasks.TaskViewConverter;
import com.torrotro.xlrelease.views.TaskFullView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Converts tasks of every type through the converter registered for the type, or else for its
 * nearest supertype that has one.
 */
@Component
@SuppressWarnings({"unchecked", "rawtypes"})
public class TasksViewConverter {

    private final Map<Type, TaskViewConverter> convertersPerType = new HashMap<>();

    @Autowired
    public void setTaskViewConverters(List<TaskViewConverter<?>> converters) {
        converters.forEach(converter -> convertersPerType.put(converter.getTaskType(), converter));
    }

    public TaskFullView toFullView(Task task, List<Type> allowedTaskTypesForAuthenticatedUser) {
        return getConverter(task.getType()).toFullView(task, allowedTaskTypesForAuthenticatedUser);
    }

    public Task toTask(TaskFullView view) {
        return getConverter(Type.valueOf(view.getType())).toTask(view);
    }

    private TaskViewConverter getConverter(Type type) {
        TaskViewConverter converter = convertersPerType.get(type);
        for (int i = 0; converter == null && i < type.getDescriptor().getSuperClasses().size(); i++) {
            converter = convertersPerType.get(type.getDescriptor().getSuperClasses().get(i));
        }
        return converter != null ? converter : convertersPerType.get(Type.valueOf(Task.class));
    }
}
