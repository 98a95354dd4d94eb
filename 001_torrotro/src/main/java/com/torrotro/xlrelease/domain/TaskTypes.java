/*
 * Lists the built-in task types as Type values in a fixed order: the plain task first and the two
 * group kinds last.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.Arrays;
import java.util.List;

/** The task types that the server itself offers; plugin types come on top of these. */
public final class TaskTypes {

    private TaskTypes() {
    }

    public static List<Type> getDefaultTaskTypes() {
        // A new list is built on every call. Arrays.asList makes it fixed-size, so adding or
        // removing elements throws UnsupportedOperationException.
        return Arrays.asList(Type.valueOf(Task.class), Type.valueOf(ScriptTask.class), Type.valueOf(GateTask.class),
                Type.valueOf(NotificationTask.class), Type.valueOf(UserInputTask.class), Type.valueOf(CreateReleaseTask.class),
                Type.valueOf(ParallelGroup.class), Type.valueOf(SequentialGroup.class));
    }
}
