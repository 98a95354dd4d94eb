/*
 * Public API form carrying the variables supplied when a task is started; the list is stored and
 * returned as given.
 */
package com.torrotro.xlrelease.api.v1.forms;

import com.torrotro.xlplatform.documentation.PublicApiRef;
import com.torrotro.xlrelease.domain.variables.Variable;

import java.util.List;

@PublicApiRef
public class StartTask {

    /**
     * Stays null when built with the no-argument constructor until setVariables is called.
     */
    private List<Variable> variables;

    public StartTask() {
    }

    public StartTask(List<Variable> variables) {
        this.variables = variables;
    }

    public List<Variable> getVariables() {
        return variables;
    }

    public void setVariables(List<Variable> variables) {
        this.variables = variables;
    }

}
