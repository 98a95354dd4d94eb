/*
 * Builds a light tree eagerly in the constructors: the release's status and one PhaseView per
 * phase, each listing a PlanItemView per task, so only what PlanItemView copies reaches the
 * output.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;

import java.util.List;
import java.util.stream.Collectors;

/** A release with the titles of its phases and tasks, to pick one of them. */
public class ReleaseView extends PlanItemView {
    private final ReleaseStatus status;
    private final List<PhaseView> phases;

    public ReleaseView(Release release) {
        super(release);
        this.status = release.getStatus();
        this.phases = release.getPhases().stream().map(PhaseView::new).collect(Collectors.toList());
    }

    public ReleaseStatus getStatus() {
        return status;
    }

    public List<PhaseView> getPhases() {
        return phases;
    }

    public static class PhaseView extends PlanItemView {
        private final List<PlanItemView> tasks;

        /**
         * Package-private, so phase views are only built from within this package.
         */
        PhaseView(Phase phase) {
            super(phase);
            // The list is flat: each entry is a PlanItemView, which holds no task list of its own.
            this.tasks = phase.getAllTasks().stream().map(PlanItemView::new).collect(Collectors.toList());
        }

        public List<PlanItemView> getTasks() {
            return tasks;
        }
    }
}
