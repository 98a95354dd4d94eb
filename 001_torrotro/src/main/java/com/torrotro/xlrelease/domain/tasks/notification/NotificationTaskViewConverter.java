/*
 * Converts notification tasks to and from the full task view, copying the recipient addresses,
 * subject and body in both directions on top of the base conversion.
 */
package com.torrotro.xlrelease.domain.tasks.notification;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.builder.TaskBuilder;
import com.torrotro.xlrelease.domain.NotificationTask;
import com.torrotro.xlrelease.views.TaskFullView;
import com.torrotro.xlrelease.views.converters.BaseTaskViewConverter;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class NotificationTaskViewConverter extends BaseTaskViewConverter<NotificationTask> {

    @Override
    public TaskFullView toFullView(NotificationTask task, List<Type> allowedTaskTypesForAuthenticatedUser) {
        // The base fields are filled first, and the three notification fields are then set on the
        // same view object.
        TaskFullView view = super.toFullView(task, allowedTaskTypesForAuthenticatedUser);
        view.setAddresses(task.getAddresses());
        view.setSubject(task.getSubject());
        view.setBody(task.getBody());
        return view;
    }

    @Override
    protected NotificationTask fromView(TaskFullView view) {
        // Only the view's addresses, subject and body are read here; no other view field is passed
        // to the builder.
        return TaskBuilder.newNotificationTask()
                .withAddresses(view.getAddresses())
                .withSubject(view.getSubject())
                .withBody(view.getBody())
                .build();
    }

    @Override
    protected Class<NotificationTask> getTaskClass() {
        return NotificationTask.class;
    }
}
