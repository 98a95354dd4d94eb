package com.torrotro.xlrelease.views.converters;

import com.torrotro.xlrelease.domain.PlanItem;
import com.torrotro.xlrelease.views.PlanItemFullView;

/**
 * Fills what the full views of releases, phases and tasks share.
 */
public interface PlanItemConverter {

    default void populatePlanItemView(PlanItemFullView view, PlanItem planItem) {
        view.setId(planItem.getId());
        view.setType(planItem.getType().toString());
        view.setTitle(planItem.getTitle());
        view.setDescription(planItem.getDescription());
        view.setScheduledStartDate(planItem.getScheduledStartDate());
        view.setDueDate(planItem.getDueDate());
        view.setStartDate(planItem.getStartDate());
        view.setEndDate(planItem.getEndDate());
        view.setPlannedDuration(planItem.getPlannedDuration());
    }
}
