package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.List;

/** A phase or a task group: holds tasks in order and sets itself as their container. */
public interface TaskContainer extends ConfigurationItem {

    List<Task> getTasks();

    void addTask(Task task, int position);

    String getTitle();

    Release getRelease();
}
