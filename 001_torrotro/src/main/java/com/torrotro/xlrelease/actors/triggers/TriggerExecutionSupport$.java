/*
 * Holds the single shared instance, MODULE$, whose one method builds a ReleaseTriggerResults from
 * a trigger state and script variables through that class's package-private constructor.
 */
package com.torrotro.xlrelease.actors.triggers;

import java.util.Map;

/**
 * The companion of {@link TriggerExecutionSupport}, reached as {@code TriggerExecutionSupport$.MODULE$}.
 */
public final class TriggerExecutionSupport$ {
    public static final TriggerExecutionSupport$ MODULE$ = new TriggerExecutionSupport$();

    private TriggerExecutionSupport$() {
    }

    public TriggerExecutionSupport.ReleaseTriggerResults releaseTriggerResults(String triggerState, Map<String, Object> scriptVariables) {
        return new TriggerExecutionSupport.ReleaseTriggerResults(triggerState, scriptVariables);
    }
}
