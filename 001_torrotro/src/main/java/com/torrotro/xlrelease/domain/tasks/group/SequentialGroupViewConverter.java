/*
 * Converts sequential group tasks to and from the full task view, relying on the shared group
 * conversion for subtasks.
 */
package com.torrotro.xlrelease.domain.tasks.group;

import com.torrotro.xlrelease.builder.TaskBuilder;
import com.torrotro.xlrelease.domain.SequentialGroup;
import com.torrotro.xlrelease.views.TaskFullView;

import org.springframework.stereotype.Component;

@Component
public class SequentialGroupViewConverter extends TaskGroupViewConverter<SequentialGroup> {
    @Override
    protected Class<SequentialGroup> getTaskClass() {
        return SequentialGroup.class;
    }

    @Override
    protected SequentialGroup fromView(TaskFullView view) {
        // Nothing is read from the view; a new sequential group is built with the builder's
        // defaults.
        return TaskBuilder.newSequentialGroup().build();
    }
}
