/*
 * Extends the short id-and-title view with type, description, dates and planned duration, all
 * filled through setters; no constructor here copies from a domain item.
 */
package com.torrotro.xlrelease.views;

import java.util.Date;

/**
 * What the full views of releases, phases and tasks share: id, type, title, description and the
 * planned and real dates.
 */
public class PlanItemFullView extends PlanItemView {
    /**
     * The type is kept as a plain string, not as a parsed type object.
     */
    private String type;
    private String description;
    /**
     * Each date is a nullable java.util.Date; null means that date is not set.
     */
    private Date scheduledStartDate;
    private Date dueDate;
    private Date startDate;
    private Date endDate;
    /**
     * Integer rather than int, so a missing duration stays null instead of becoming 0.
     */
    private Integer plannedDuration;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getScheduledStartDate() {
        return scheduledStartDate;
    }

    public void setScheduledStartDate(Date scheduledStartDate) {
        this.scheduledStartDate = scheduledStartDate;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Integer getPlannedDuration() {
        return plannedDuration;
    }

    public void setPlannedDuration(Integer plannedDuration) {
        this.plannedDuration = plannedDuration;
    }
}
