/*
 * Merges an updated task into the original and returns the resulting changes.
 */
package com.torrotro.xlrelease.domain.tasks;

import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.Task;

public interface TaskUpdater {

    Class<? extends Task> getTaskClass();

    Changes update(Task original, Task updated);
}
