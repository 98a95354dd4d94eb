/*
 * Event object that pairs a deleted global variable with the id of the task that removed it; both
 * fields are public and final.
 */
package com.torrotro.xlrelease.events;

import com.torrotro.xlrelease.domain.variables.Variable;

/**
 * Made by the script of the task with taskId.
 */
public class GlobalVariableDeleteOperation extends VariableDeleteOperation {
    public final String taskId;

    public GlobalVariableDeleteOperation(Variable variable, String taskId) {
        super(variable);
        this.taskId = taskId;
    }
}
