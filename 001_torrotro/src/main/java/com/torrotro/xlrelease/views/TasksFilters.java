/*
 * Immutable set of task-list filter flags, with a free-text filter and an optional date range.
 * Every flag is a primitive boolean, so an unset flag reads as false. The flags are stored
 * separately, and nothing here forbids several of them being true at once.
 */
package com.torrotro.xlrelease.views;

import java.util.Date;

public class TasksFilters {
    private boolean active;
    private boolean assignedToMe;
    private boolean assignedToMyTeams;
    private boolean assignedToAnybody;
    private boolean notAssigned;
    private String filter;
    /**
     * from and to are boxed Dates and may be null, meaning that end of the range is open.
     */
    private Date from;
    private Date to;

    /**
     * Leaves every flag false and the filter and dates null.
     */
    public TasksFilters() {
    }

    /**
     * Arguments are positional in field order: five booleans, then filter, from and to. Swapping
     * two booleans compiles silently, so argument order must be kept when calling it.
     */
    public TasksFilters(boolean active, boolean assignedToMe, boolean assignedToMyTeams, boolean assignedToAnybody, boolean notAssigned, String filter, Date from, Date to) {
        this.active = active;
        this.assignedToMe = assignedToMe;
        this.assignedToMyTeams = assignedToMyTeams;
        this.assignedToAnybody = assignedToAnybody;
        this.notAssigned = notAssigned;
        this.filter = filter;
        this.from = from;
        this.to = to;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isAssignedToMe() {
        return assignedToMe;
    }

    public boolean isAssignedToMyTeams() {
        return assignedToMyTeams;
    }

    public boolean isAssignedToAnybody() {
        return assignedToAnybody;
    }

    public boolean isNotAssigned() {
        return notAssigned;
    }

    public String getFilter() {
        return filter;
    }

    public Date getFrom() {
        return from;
    }

    public Date getTo() {
        return to;
    }
}
