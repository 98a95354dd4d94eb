/*
 * The shared contract of phases and task groups: an ordered, mutable task list, plus default
 * methods that insert a task with its back link and flatten nested groups.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.ArrayList;
import java.util.List;

/** A phase or a task group: holds tasks in order and sets itself as their container. */
public interface TaskContainer extends ConfigurationItem {

    List<Task> getTasks();

    default void addTask(Task task, int position) {
        // The position follows List.add: 0 inserts first and size() appends. An index out of range
        // throws before the container is set.
        getTasks().add(position, task);
        task.setContainer(this);
    }

    /** Every task inside, those of nested groups included, each group before its tasks. */
    default List<Task> getAllTasks() {
        List<Task> all = new ArrayList<>();
        getTasks().forEach(task -> {
            all.add(task);
            // The walk is depth-first with each group before its tasks; for example, [A, G[B, C],
            // D] gives A, G, B, C, D.
            if (task instanceof TaskGroup) {
                all.addAll(((TaskGroup) task).getAllTasks());
            }
        });
        return all;
    }

    String getTitle();

    Release getRelease();
}
