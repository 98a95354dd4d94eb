/*
 * Splits task conversion in two. toFullView fills the shared fields before a subclass adds its
 * own, and toTask first asks the subclass's fromView for a task of its type, then writes the
 * shared fields over it. Because of that order, a shared field set in fromView is overwritten by
 * the view's value.
 */
package com.torrotro.xlrelease.views.converters;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.tasks.TaskViewConverter;
import com.torrotro.xlrelease.views.AttachmentView;
import com.torrotro.xlrelease.views.TaskFullView;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Converts the fields that every task has; each task type's converter builds its own task in
 * fromView and adds its own fields to the view.
 */
public abstract class BaseTaskViewConverter<T extends Task> implements TaskViewConverter<T>, PlanItemConverter {

    /**
     * Spring injects this into the field, so it is null in an instance made without the container;
     * it is used only for the owner.
     */
    @Autowired
    private UserViewConverter userViewConverter;

    protected abstract Class<T> getTaskClass();

    /** A task of the converter's type with the fields of that type taken from the view. */
    protected abstract T fromView(TaskFullView view);

    @Override
    public Type getTaskType() {
        return Type.valueOf(getTaskClass());
    }

    @Override
    public TaskFullView toFullView(T task, List<Type> allowedTaskTypesForAuthenticatedUser) {
        TaskFullView view = new TaskFullView();
        populatePlanItemView(view, task);
        view.setStatus(task.getStatus());
        // Without an owner the view's owner stays null, which getOwnerUsername turns back into a
        // null owner in toTask.
        if (task.hasOwner()) {
            view.setOwner(userViewConverter.toUserView(task.getOwner()));
        }
        view.setTeam(task.getTeam());
        view.setPrecondition(task.getPrecondition());
        view.setTags(task.getTags());
        view.setFlagStatus(task.getFlagStatus());
        view.setFlagComment(task.getFlagComment());
        view.setWaitForScheduledStartDate(task.isWaitForScheduledStartDate());
        view.setDelayDuringBlackout(task.isDelayDuringBlackout());
        view.setVariableMapping(task.getVariableMapping());
        view.setAttachments(task.getAttachments().stream().map(AttachmentView::new).collect(Collectors.toList()));
        // Allowed types [A, B] and a task of type C give locked = true; an empty list locks every
        // task.
        view.setLocked(!allowedTaskTypesForAuthenticatedUser.contains(task.getTaskType()));
        return view;
    }

    @Override
    public T toTask(TaskFullView view) {
        T task = fromView(view);
        // Status, attachments and locked are not read back here; only the fields set below come
        // from the view.
        task.setId(view.getId());
        task.setTitle(view.getTitle());
        task.setDescription(view.getDescription());
        task.setScheduledStartDate(view.getScheduledStartDate());
        task.setDueDate(view.getDueDate());
        task.setPlannedDuration(view.getPlannedDuration());
        task.setOwner(view.getOwnerUsername());
        task.setTeam(view.getTeam());
        task.setPrecondition(view.getPrecondition());
        task.setTags(view.getTags());
        task.setFlagStatus(view.getFlagStatus());
        task.setFlagComment(view.getFlagComment());
        task.setWaitForScheduledStartDate(view.isWaitForScheduledStartDate());
        task.setDelayDuringBlackout(view.isDelayDuringBlackout());
        fillVariableMappings(view, task);
        return task;
    }

    protected void fillVariableMappings(TaskFullView view, T task) {
        // A null mapping from the request becomes an empty LinkedHashMap; subclasses may override
        // this step.
        task.setVariableMapping(view.getVariableMapping() != null ? view.getVariableMapping() : new LinkedHashMap<>());
    }
}
