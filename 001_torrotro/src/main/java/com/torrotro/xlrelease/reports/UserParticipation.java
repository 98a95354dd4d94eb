/*
 * Read-only record of one user's share of work: the user view, the time spent and the number of
 * tasks handled, all fixed at construction.
 */
package com.torrotro.xlrelease.reports;

import com.torrotro.xlrelease.views.UserView;

public class UserParticipation {

    private UserView user;
    private long timeSpent;
    private int tasksHandled;

    public UserParticipation(UserView user, long timeSpent, int tasksHandled) {
        this.user = user;
        this.timeSpent = timeSpent;
        this.tasksHandled = tasksHandled;
    }

    public UserView getUser() {
        return this.user;
    }

    public long getTimeSpent() {
        return this.timeSpent;
    }

    public int getTasksHandled() {
        return this.tasksHandled;
    }
}
