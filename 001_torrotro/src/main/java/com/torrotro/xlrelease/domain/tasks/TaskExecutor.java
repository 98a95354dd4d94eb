/*
 * Runs one kind of task; getTaskClass names the handled class.
 */
package com.torrotro.xlrelease.domain.tasks;

import com.torrotro.xlrelease.domain.Task;

public interface TaskExecutor<T extends Task> {

    Class<? extends T> getTaskClass();

    void execute(T task);
}
