/*
 * Shared base of the release and global update events: original is the variable before the change
 * and updated is the variable after it.
 */
package com.torrotro.xlrelease.events;

import com.torrotro.xlrelease.domain.variables.Variable;

public abstract class VariableUpdateOperation implements XLReleaseOperation {
    public final Variable original;
    public final Variable updated;

    protected VariableUpdateOperation(Variable original, Variable updated) {
        this.original = original;
        this.updated = updated;
    }
}
