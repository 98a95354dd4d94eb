/*
 * Change of a release variable, kept as its before and after states, with no task id, unlike the
 * global form.
 */
package com.torrotro.xlrelease.events;

import com.torrotro.xlrelease.domain.variables.Variable;

public class ReleaseVariableUpdateOperation extends VariableUpdateOperation {

    public ReleaseVariableUpdateOperation(Variable original, Variable updated) {
        super(original, updated);
    }
}
