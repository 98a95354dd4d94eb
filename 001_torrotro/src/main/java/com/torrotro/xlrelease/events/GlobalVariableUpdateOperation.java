/*
 * Event object holding a global variable before and after a change, plus the id of the task whose
 * script changed it.
 */
package com.torrotro.xlrelease.events;

import com.torrotro.xlrelease.domain.variables.Variable;

/**
 * Made by the script of the task with taskId.
 */
public class GlobalVariableUpdateOperation extends VariableUpdateOperation {
    public final String taskId;

    public GlobalVariableUpdateOperation(Variable original, Variable updated, String taskId) {
        super(original, updated);
        this.taskId = taskId;
    }
}
