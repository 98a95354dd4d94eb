/*
 * Declares changing the type of an active task, given its ID.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.Task;

public interface TaskTypeConversion {
    Task changeActiveTaskType(String taskId, Type type);
}
