package com.torrotro.xlrelease.views.converters;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.status.FlagStatus;
import com.torrotro.xlrelease.views.PhaseFullView;
import com.torrotro.xlrelease.views.TaskFullView;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Full views of phases. The start gates are the gates before the first other task of the phase,
 * the end gates those after its last other task; gates are open when all of them are done.
 */
@Component
public class PhaseViewConverter implements PlanItemConverter {

    private final TasksViewConverter tasksViewConverter;

    @Autowired
    public PhaseViewConverter(TasksViewConverter tasksViewConverter) {
        this.tasksViewConverter = tasksViewConverter;
    }

    public PhaseFullView toFullView(Phase phase, List<Type> allowedTaskTypesForAuthenticatedUser) {
        PhaseFullView view = new PhaseFullView();
        populatePlanItemView(view, phase);
        view.setStatus(phase.getStatus());
        view.setColor(phase.getColor());
        view.setOrigin(phase.isOriginal());
        view.setMostRecentCopy(!phase.isPhaseCopied());
        view.setOriginId(phase.getOriginId());

        List<Task> tasks = phase.getTasks();
        view.setTasks(toViews(tasks, allowedTaskTypesForAuthenticatedUser));
        int firstTask = 0;
        while (firstTask < tasks.size() && tasks.get(firstTask).isGate()) {
            firstTask++;
        }
        int lastTask = tasks.size();
        while (lastTask > firstTask && tasks.get(lastTask - 1).isGate()) {
            lastTask--;
        }
        List<Task> startGates = tasks.subList(0, firstTask);
        List<Task> endGates = tasks.subList(lastTask, tasks.size());
        view.setStartGates(toViews(startGates, allowedTaskTypesForAuthenticatedUser));
        view.setEndGates(toViews(endGates, allowedTaskTypesForAuthenticatedUser));
        view.setStartGatesOpen(startGates.stream().allMatch(Task::isDone));
        view.setEndGatesOpen(endGates.stream().allMatch(Task::isDone));

        List<Task> allTasks = phase.getAllTasks();
        view.setTaskFailureCount((int) allTasks.stream().filter(Task::isFailed).count());
        view.setTaskFlaggedCount((int) allTasks.stream().filter(task -> task.getFlagStatus() != FlagStatus.OK).count());
        view.setTaskDelayCount((int) allTasks.stream().filter(task -> task.getDelayedCount() > 0).count());
        return view;
    }

    private List<TaskFullView> toViews(List<Task> tasks, List<Type> allowedTaskTypesForAuthenticatedUser) {
        return tasks.stream().map(task -> tasksViewConverter.toFullView(task, allowedTaskTypesForAuthenticatedUser)).collect(Collectors.toList());
    }
}
