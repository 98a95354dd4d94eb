/*
 * Base of releases, phases and tasks, giving them shared planning fields and walks over the item
 * tree. getChildren is the single hook that subclasses override; getAllPlanItems and moveChildren
 * recurse through it, so a release reaches its phases and their tasks. The date rule lives in
 * checkDates, which both updateDates and checkDatesValidity call, and the start and end getters
 * fall back from actual dates to planned ones.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.xlrelease.domain.status.FlagStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

import static com.google.common.base.Preconditions.checkArgument;

/**
 * What releases, phases and tasks share: a title, the planned dates (scheduled start, due date,
 * planned duration in seconds), the real start and end dates and a flag.
 */
@Metadata(virtual = true)
public abstract class PlanItem extends BaseConfigurationItem {

    /**
     * Message of the IllegalArgumentException that checkArgument raises when the dates are out of
     * order.
     */
    static final String DATES_MESSAGE = "Scheduled start date must be before due date";

    @Property(required = false)
    protected String title;

    @Property(required = false, size = Property.Size.LARGE)
    protected String description;

    @Property(required = false)
    protected Date scheduledStartDate;

    @Property(required = false)
    protected Date dueDate;

    @Property(required = false)
    protected Date startDate;

    @Property(required = false)
    protected Date endDate;

    @Property(required = false, description = "Planned duration in seconds")
    protected Integer plannedDuration;

    /**
     * Starts as OK both in the field and as the property default.
     */
    @Property(required = false, defaultValue = "OK")
    protected FlagStatus flagStatus = FlagStatus.OK;

    @Property(required = false)
    protected String flagComment;

    @Property(required = false, hidden = true)
    protected boolean overdueNotified;

    /**
     * Each subclass decides; Phase, for example, refuses changes once it is done or aborted.
     */
    public abstract boolean isUpdatable();

    /** The plan items directly below this one: a release's phases, a phase's or group's tasks. */
    public List<PlanItem> getChildren() {
        // Leaf items keep this empty default, which ends the recursion in getAllPlanItems and
        // moveChildren.
        return Collections.emptyList();
    }

    /** This item and every plan item below it. */
    List<PlanItem> getAllPlanItems() {
        // Builds the list in pre-order, with each item ahead of its descendants, e.g. release,
        // phase 1, its tasks, phase 2.
        List<PlanItem> items = new ArrayList<>();
        items.add(this);
        getChildren().forEach(child -> items.addAll(child.getAllPlanItems()));
        return items;
    }

    /** Moves the scheduled start and due dates of every item below this one by the given seconds. */
    public void moveChildren(int offsetSeconds) {
        // Only descendants move; this item's own dates stay as they are.
        for (PlanItem child : getChildren()) {
            // Adds the offset to each child and then recurses, e.g. an offset of -3600 moves every
            // descendant one hour earlier; startDate, endDate and plannedDuration are not touched.
            child.scheduledStartDate = plusSeconds(child.scheduledStartDate, offsetSeconds);
            child.dueDate = plusSeconds(child.dueDate, offsetSeconds);
            child.moveChildren(offsetSeconds);
        }
    }

    private static Date plusSeconds(Date date, int seconds) {
        // A null date stays null; otherwise Joda DateTime adds the seconds and toDate converts the
        // result back.
        return date == null ? null : new DateTime(date).plusSeconds(seconds).toDate();
    }

    /** Sets the planned dates, refusing a due date that is not after the scheduled start. */
    public void updateDates(Date scheduledStartDate, Date dueDate, Integer plannedDuration) {
        // The check runs before any field is written, so a rejected call leaves all three values
        // as they were.
        checkDates(scheduledStartDate, dueDate);
        this.scheduledStartDate = scheduledStartDate;
        this.dueDate = dueDate;
        this.plannedDuration = plannedDuration;
    }

    /**
     * Checks the stored dates, e.g. after they were set through the plain setters, which do no
     * checking.
     */
    public void checkDatesValidity() {
        checkDates(scheduledStartDate, dueDate);
    }

    static void checkDates(Date scheduledStartDate, Date dueDate) {
        // A missing date on either side passes; equal dates fail because before is strict, so a
        // start and a due date of 10:00 throw.
        checkArgument(scheduledStartDate == null || dueDate == null || scheduledStartDate.before(dueDate), DATES_MESSAGE);
    }

    public boolean hasScheduledStartDate() {
        return scheduledStartDate != null;
    }

    public boolean hasStartOrScheduledDate() {
        return getStartOrScheduledDate() != null;
    }

    public Date getStartOrScheduledDate() {
        // The actual start wins over the planned one; the result is null only when neither is set.
        return startDate != null ? startDate : scheduledStartDate;
    }

    public boolean hasEndOrDueDate() {
        return getEndOrDueDate() != null;
    }

    public Date getEndOrDueDate() {
        // The actual end wins over the due date; the result is null only when neither is set.
        return endDate != null ? endDate : dueDate;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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

    public FlagStatus getFlagStatus() {
        return flagStatus;
    }

    public void setFlagStatus(FlagStatus flagStatus) {
        this.flagStatus = flagStatus;
    }

    public String getFlagComment() {
        return flagComment;
    }

    public void setFlagComment(String flagComment) {
        this.flagComment = flagComment;
    }

    public boolean isOverdueNotified() {
        return overdueNotified;
    }

    public void setOverdueNotified(boolean overdueNotified) {
        this.overdueNotified = overdueNotified;
    }
}
