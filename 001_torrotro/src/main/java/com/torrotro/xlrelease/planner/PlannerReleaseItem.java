/*
 * Mirror of the PlanItem tree that carries the dates Planner computes. The constructor copies the
 * whole child structure recursively, and Planner writes plannedStart and plannedEnd. The getters
 * then expose those planned dates as scheduled start, due date and duration, next to the item's
 * actual start and end.
 */
package com.torrotro.xlrelease.planner;

import com.torrotro.xlrelease.domain.ParallelGroup;
import com.torrotro.xlrelease.domain.PlanItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * A release, phase or task with the dates that the Planner plans for it: when it starts and when
 * it ends, as far as its own dates, its duration and the items before it tell.
 */
public class PlannerReleaseItem {
    private final PlanItem item;
    private final List<PlannerReleaseItem> children;
    /**
     * Package-private, so that Planner can set them; both stay null until the item has been
     * planned, and the planned getters then return null.
     */
    DateTime plannedStart;
    DateTime plannedEnd;

    private PlannerReleaseItem(PlanItem item) {
        this.item = item;
        this.children = item.getChildren().stream().map(PlannerReleaseItem::new).collect(Collectors.toList());
    }

    /** The tree of the release with its phases and tasks, not yet planned. */
    public static PlannerReleaseItem transform(PlanItem release) {
        return new PlannerReleaseItem(release);
    }

    public PlanItem getItem() {
        return item;
    }

    List<PlannerReleaseItem> getChildren() {
        return children;
    }

    boolean runsChildrenInParallel() {
        return item instanceof ParallelGroup;
    }

    /** The phases of a release. */
    public List<PlannerReleaseItem> getPhases() {
        return children;
    }

    /** The tasks of a phase or group and of the groups in it, each group before its tasks. */
    public List<PlannerReleaseItem> getAllTasks() {
        List<PlannerReleaseItem> tasks = new ArrayList<>();
        children.forEach(child -> {
            tasks.add(child);
            tasks.addAll(child.getAllTasks());
        });
        return tasks;
    }

    public Date getScheduledStartDate() {
        // Returns the planned start, not the item's own scheduled start date; in the same way,
        // getDueDate returns the planned end.
        return plannedStart == null ? null : plannedStart.toDate();
    }

    public Date getDueDate() {
        return plannedEnd == null ? null : plannedEnd.toDate();
    }

    public Date getStartDate() {
        return item.getStartDate();
    }

    public Date getEndDate() {
        return item.getEndDate();
    }

    public Duration getDuration() {
        return plannedStart == null ? null : new Duration(plannedStart, plannedEnd);
    }
}
