/*
 * Task states grouped by helpers: done states let the flow pass, active states are being worked
 * on, and in-advance states map back to their plain forms. FAILED and ABORTED are neither done nor
 * active, and PLANNED belongs to no group.
 */
package com.torrotro.xlrelease.domain.status;

import java.util.Arrays;

public enum TaskStatus {
    PLANNED, PENDING, WAITING_FOR_INPUT, PRECONDITION_IN_PROGRESS, IN_PROGRESS, FAILING, FAILED,
    COMPLETED, COMPLETED_IN_ADVANCE, SKIPPED, SKIPPED_IN_ADVANCE, ABORTED;

    public boolean isOneOf(TaskStatus... statuses) {
        return Arrays.asList(statuses).contains(this);
    }

    public boolean isDoneInAdvance() {
        return isOneOf(COMPLETED_IN_ADVANCE, SKIPPED_IN_ADVANCE);
    }

    /** Completed or skipped, in advance or not: the flow may go past the task. */
    public boolean isDone() {
        return isOneOf(COMPLETED, COMPLETED_IN_ADVANCE, SKIPPED, SKIPPED_IN_ADVANCE);
    }

    /** The task is being worked on: started and not yet done, failed or aborted. */
    public boolean isActive() {
        return isOneOf(PENDING, WAITING_FOR_INPUT, PRECONDITION_IN_PROGRESS, IN_PROGRESS, FAILING);
    }

    /** The status that a task done in advance takes when the flow reaches it. */
    public TaskStatus withoutInAdvance() {
        // For example, COMPLETED_IN_ADVANCE gives COMPLETED, while FAILED or any other state comes
        // back unchanged.
        return this == COMPLETED_IN_ADVANCE ? COMPLETED : this == SKIPPED_IN_ADVANCE ? SKIPPED : this;
    }
}
