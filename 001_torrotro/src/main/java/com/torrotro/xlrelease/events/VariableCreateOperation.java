/*
 * Shared base of the release and global creation events, holding the created variable in a public
 * final field.
 */
package com.torrotro.xlrelease.events;

import com.torrotro.xlrelease.domain.variables.Variable;

public abstract class VariableCreateOperation implements XLReleaseOperation {
    public final Variable variable;

    protected VariableCreateOperation(Variable variable) {
        this.variable = variable;
    }
}
