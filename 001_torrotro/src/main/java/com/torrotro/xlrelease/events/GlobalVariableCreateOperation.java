/*
 * Event object that pairs a created global variable with the id of the task that made it; both
 * fields are public and final.
 */
package com.torrotro.xlrelease.events;

import com.torrotro.xlrelease.domain.variables.Variable;

/**
 * Made by the script of the task with taskId.
 */
public class GlobalVariableCreateOperation extends VariableCreateOperation {
    public final String taskId;

    public GlobalVariableCreateOperation(Variable variable, String taskId) {
        super(variable);
        this.taskId = taskId;
    }
}
