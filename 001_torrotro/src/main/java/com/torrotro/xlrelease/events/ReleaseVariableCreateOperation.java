/*
 * Creation of a variable of a release; unlike the global form, it carries no task id.
 */
package com.torrotro.xlrelease.events;

import com.torrotro.xlrelease.domain.variables.Variable;

public class ReleaseVariableCreateOperation extends VariableCreateOperation {

    public ReleaseVariableCreateOperation(Variable variable) {
        super(variable);
    }
}
