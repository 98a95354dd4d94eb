/*
 * Search result that groups matching tasks by release. limitReached signals that the search
 * stopped at a cap, so the lists may be incomplete.
 */
package com.torrotro.xlrelease.views;

import java.util.List;

public class TaskSearchView {
    private List<ReleaseTasks> releaseTasks;
    private boolean limitReached;

    public TaskSearchView(List<ReleaseTasks> releaseTasks, boolean limitReached) {
        this.releaseTasks = releaseTasks;
        this.limitReached = limitReached;
    }

    public List<ReleaseTasks> getReleaseTasks() {
        return releaseTasks;
    }

    public boolean isLimitReached() {
        return limitReached;
    }
}
