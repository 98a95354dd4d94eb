/*
 * Shared base of the release and global deletion events, holding the deleted variable in a public
 * final field.
 */
package com.torrotro.xlrelease.events;

import com.torrotro.xlrelease.domain.variables.Variable;

public abstract class VariableDeleteOperation implements XLReleaseOperation {
    public final Variable variable;

    protected VariableDeleteOperation(Variable variable) {
        this.variable = variable;
    }
}
