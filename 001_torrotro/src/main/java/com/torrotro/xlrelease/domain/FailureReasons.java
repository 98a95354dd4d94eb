/*
 * Each constant wraps a format template with one %s slot; format fills that slot through
 * String.format, so SCRIPT_TASK_FAILED yields the detail unchanged.
 */
package com.torrotro.xlrelease.domain;

/** The texts with which tasks are failed, each taking the detail of the failure. */
public enum FailureReasons {
    SCRIPT_TASK_FAILED("%s"),
    SCRIPT_TASK_ABORTED("Script aborted: %s"),
    GATE_TASK_FAILED("Gate failed: %s"),
    GATE_TASK_DEPENDS_ON_AN_ABORTED_RELEASE("Gate failed because it depends on an aborted release: %s"),
    CREATE_RELEASE_TASK_FAILED("Failed to create the release: %s");

    private final String template;

    FailureReasons(String template) {
        this.template = template;
    }

    /**
     * A null detail is printed as the text "null", e.g. "Gate failed: null".
     */
    public String format(String detail) {
        return String.format(template, detail);
    }
}
