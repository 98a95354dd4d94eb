/*
 * A single recursive pass over the tree that fills in each item's plannedStart and plannedEnd.
 * Children are planned before their parent's end is settled, so the parent's end can take theirs
 * into account.
 */
package com.torrotro.xlrelease.planner;

import com.torrotro.xlrelease.domain.PlanItem;

import java.util.Date;

import org.joda.time.DateTime;

/**
 * Plans the dates of a release's items. An item starts when it started, or else at its scheduled
 * start but not before the item before it ended (its container's start for the first, and for
 * each child of a parallel group). It ends when it ended, or else at the latest of: the end of
 * its children, its start plus its planned duration, its due date.
 */
public final class Planner {

    private Planner() {
    }

    /** Plans the tree, the release starting no sooner than the given time unless it has its own dates. */
    public static void makePlan(PlannerReleaseTree tree, DateTime start) {
        plan(tree.root(), start);
    }

    private static void plan(PlannerReleaseItem node, DateTime earliest) {
        PlanItem item = node.getItem();
        DateTime start = item.getStartDate() != null ? new DateTime(item.getStartDate()) : latest(earliest, item.getScheduledStartDate());
        DateTime end = start;
        for (PlannerReleaseItem child : node.getChildren()) {
            // Sequential children get the running end as their earliest start, parallel ones the
            // parent's start. For example, tasks of 1 h and 2 h in a phase starting at 9:00 run
            // 9–10 and 10–12 in sequence, but both start at 9:00 in a parallel group, which then
            // ends at 11:00.
            plan(child, node.runsChildrenInParallel() ? start : end);
            end = latest(end, child.plannedEnd.toDate());
        }
        if (item.getEndDate() != null) {
            // An actual end overrides everything, even children planned to end later.
            end = new DateTime(item.getEndDate());
        } else {
            if (item.getPlannedDuration() != null) {
                // getPlannedDuration is taken in seconds; a null duration adds nothing.
                end = latest(end, start.plusSeconds(item.getPlannedDuration()).toDate());
            }
            end = latest(end, item.getDueDate());
        }
        node.plannedStart = start;
        node.plannedEnd = end;
    }

    private static DateTime latest(DateTime time, Date date) {
        return date != null && date.after(time.toDate()) ? new DateTime(date) : time;
    }
}
