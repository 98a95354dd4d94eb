/*
 * Declares task search by release, with a shared default result limit of 100.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.views.TaskSearchView;
import com.torrotro.xlrelease.views.TasksFilters;

public interface TaskSearchService {
    int DEFAULT_TASK_LIMIT = 100;

    TaskSearchView getTasksByRelease(TasksFilters filters, Integer limit);
}
