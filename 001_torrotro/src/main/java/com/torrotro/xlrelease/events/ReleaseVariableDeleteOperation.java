/*
 * Deletion of a variable of a release; unlike the global form, it carries no task id.
 */
package com.torrotro.xlrelease.events;

import com.torrotro.xlrelease.domain.variables.Variable;

public class ReleaseVariableDeleteOperation extends VariableDeleteOperation {

    public ReleaseVariableDeleteOperation(Variable variable) {
        super(variable);
    }
}
