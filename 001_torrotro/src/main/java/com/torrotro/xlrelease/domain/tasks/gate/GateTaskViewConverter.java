/*
 * Converts gate tasks to full views. It adds one view per condition and per dependency to the base
 * view, keeping their order. fromView returns a new, empty gate task without reading any field of
 * the view.
 */
package com.torrotro.xlrelease.domain.tasks.gate;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.builder.TaskBuilder;
import com.torrotro.xlrelease.domain.GateTask;
import com.torrotro.xlrelease.views.DependencyView;
import com.torrotro.xlrelease.views.GateConditionView;
import com.torrotro.xlrelease.views.TaskFullView;
import com.torrotro.xlrelease.views.converters.BaseTaskViewConverter;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class GateTaskViewConverter extends BaseTaskViewConverter<GateTask> {

    @Override
    public TaskFullView toFullView(GateTask task, List<Type> allowedTaskTypesForAuthenticatedUser) {
        TaskFullView gateView = super.toFullView(task, allowedTaskTypesForAuthenticatedUser);
        gateView.setConditions(task.getConditions().stream().map(GateConditionView::new).collect(Collectors.toList()));
        gateView.setDependencies(task.getDependencies().stream().map(DependencyView::new).collect(Collectors.toList()));
        return gateView;
    }

    @Override
    protected GateTask fromView(TaskFullView view) {
        return TaskBuilder.newGateTask().build();
    }

    @Override
    protected Class<GateTask> getTaskClass() {
        return GateTask.class;
    }
}
