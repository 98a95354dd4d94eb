/*
 * Builds a domain Phase step by step through chained setters, starting from a Phase made with its
 * no-argument constructor. build returns the same instance every time, so the object is shared
 * between the builder and whoever called build.
 */
package com.torrotro.xlrelease.builder;

import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.status.PhaseStatus;

import java.util.Date;

public class PhaseBuilder {

    private final Phase phase = new Phase();

    private PhaseBuilder() {
    }

    public static PhaseBuilder newPhase() {
        return new PhaseBuilder();
    }

    public PhaseBuilder withId(String id) {
        phase.setId(id);
        return this;
    }

    public PhaseBuilder withTitle(String title) {
        phase.setTitle(title);
        return this;
    }

    public PhaseBuilder withStatus(PhaseStatus status) {
        phase.setStatus(status);
        return this;
    }

    public PhaseBuilder withColor(String color) {
        phase.setColor(color);
        return this;
    }

    public PhaseBuilder withDescription(String description) {
        phase.setDescription(description);
        return this;
    }

    public PhaseBuilder withScheduledStartDate(Date scheduledStartDate) {
        phase.setScheduledStartDate(scheduledStartDate);
        return this;
    }

    public PhaseBuilder withDueDate(Date dueDate) {
        phase.setDueDate(dueDate);
        return this;
    }

    /**
     * The duration is an Integer, so null passes through to the phase.
     */
    public PhaseBuilder withPlannedDuration(Integer plannedDuration) {
        phase.setPlannedDuration(plannedDuration);
        return this;
    }

    /**
     * This sets the phase's reference to its release; the release itself is not touched here.
     */
    public PhaseBuilder withRelease(Release release) {
        phase.setRelease(release);
        return this;
    }

    /**
     * Calling build twice returns the same Phase, not two separate phases.
     */
    public Phase build() {
        return phase;
    }
}
