/*
 * Converts script tasks to and from their full view by adding only the script to what the base
 * converter handles. toFullView first lets the base fill in the common fields and then sets the
 * script. fromView builds a new script task that holds just the script, and getTaskClass tells the
 * base which task class this converter serves.
 */
package com.torrotro.xlrelease.domain.tasks.script;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.builder.TaskBuilder;
import com.torrotro.xlrelease.domain.ScriptTask;
import com.torrotro.xlrelease.views.TaskFullView;
import com.torrotro.xlrelease.views.converters.BaseTaskViewConverter;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class ScriptTaskViewConverter extends BaseTaskViewConverter<ScriptTask> {

    @Override
    public TaskFullView toFullView(ScriptTask task, List<Type> allowedTaskTypesForAuthenticatedUser) {
        TaskFullView view = super.toFullView(task, allowedTaskTypesForAuthenticatedUser);
        view.setScript(task.getScript());
        return view;
    }

    @Override
    protected ScriptTask fromView(TaskFullView view) {
        return TaskBuilder.newScriptTask().withScript(view.getScript()).build();
    }

    @Override
    protected Class<ScriptTask> getTaskClass() {
        return ScriptTask.class;
    }
}
