/*
 * Builds a Guava predicate that keeps plan items whose start-or-scheduled to end-or-due span
 * overlaps the from–to window, with either bound optional.
 */
package com.torrotro.xlrelease.filters;

import com.google.common.base.Predicate;
import com.torrotro.xlrelease.domain.PlanItem;

import java.util.Date;

/**
 * A filter for filtering results based on start and end dates.
 */
public class DateFilter {
    private Date from;
    private Date to;

public DateFilter(Date from, Date to) {
        this.from = from;
        this.to = to;
        }

private Predicate<PlanItem> predicate = new Predicate<PlanItem>() {
@Override
public boolean apply(PlanItem planItem) {
        boolean result = true;
        // The comparisons are strict: an item starting exactly at `to` or ending exactly at `from`
        // is rejected, and with both bounds null every item passes.
        if (to != null) {
        result = planItem.hasStartOrScheduledDate() && to.after(planItem.getStartOrScheduledDate());
        }
        if (from != null) {
        result = result && planItem.hasEndOrDueDate() && from.before(planItem.getEndOrDueDate());
        }
        return result;
        }
        };

public Predicate<PlanItem> getPredicate() {
        return predicate;
        }
}
