/*
 * Converts parallel group tasks to and from the full task view, adding the group's links on top of
 * what the shared group conversion already fills in.
 */
package com.torrotro.xlrelease.domain.tasks.group;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.builder.TaskBuilder;
import com.torrotro.xlrelease.domain.ParallelGroup;
import com.torrotro.xlrelease.views.LinkView;
import com.torrotro.xlrelease.views.TaskFullView;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class ParallelGroupViewConverter extends TaskGroupViewConverter<ParallelGroup> {

    @Override
    public TaskFullView toFullView(ParallelGroup task, List<Type> allowedTaskTypesForAuthenticatedUser) {
        // The parent call fills in the base fields and the subtask views before the links are
        // added here.
        TaskFullView v = super.toFullView(task, allowedTaskTypesForAuthenticatedUser);
        // Each link is wrapped in its own LinkView, in list order, so an empty link list gives an
        // empty list in the view.
        v.setLinks(task.getLinks().stream().map(LinkView::new).collect(Collectors.toList()));
        return v;
    }

    @Override
    protected ParallelGroup fromView(TaskFullView view) {
        // Nothing is read from the view; a new parallel group is built with the builder's
        // defaults.
        return TaskBuilder.newParallelGroup().build();
    }

    @Override
    protected Class<ParallelGroup> getTaskClass() {
        return ParallelGroup.class;
    }
}
