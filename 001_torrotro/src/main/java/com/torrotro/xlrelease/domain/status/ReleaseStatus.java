/*
 * Release states with membership helpers. TEMPLATE and PLANNED are the only states that do not
 * count as started.
 */
package com.torrotro.xlrelease.domain.status;

import java.util.Arrays;

public enum ReleaseStatus {
    TEMPLATE, PLANNED, IN_PROGRESS, PAUSED, FAILING, FAILED, COMPLETED, ABORTED;

    /** Started and not yet in a final state. */
    public static final ReleaseStatus[] ACTIVE_STATUSES = {IN_PROGRESS, PAUSED, FAILING, FAILED};

    public boolean isOneOf(ReleaseStatus... statuses) {
        return Arrays.asList(statuses).contains(this);
    }

    /**
     * True for every state past PLANNED; for example, PAUSED is true through ACTIVE_STATUSES and
     * ABORTED through the second check.
     */
    public boolean hasBeenStarted() {
        return isOneOf(ACTIVE_STATUSES) || isOneOf(COMPLETED, ABORTED);
    }

    /** A final state: nothing more happens to the release. */
    public boolean isDefunct() {
        return isOneOf(COMPLETED, ABORTED);
    }
}
