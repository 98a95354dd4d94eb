/*
 * Phase states with isOneOf, a linear membership test over its arguments; calling it with no
 * arguments gives false.
 */
package com.torrotro.xlrelease.domain.status;

import java.util.Arrays;

public enum PhaseStatus {
    PLANNED, IN_PROGRESS, FAILING, FAILED, COMPLETED, SKIPPED, ABORTED;

    public boolean isOneOf(PhaseStatus... statuses) {
        return Arrays.asList(statuses).contains(this);
    }
}
