/*
 * Keeps both lists as given, without copying them, and exposes them as public final fields for
 * event listeners. The flag lets listeners tell changes made by a task's script from other ones.
 */
package com.torrotro.xlrelease.events;

import com.torrotro.xlrelease.domain.variables.Variable;

import java.util.List;

/**
 * The variables of a release before and after one change to several of them; byScript when a task's
 * script made it.
 */
public class ReleaseVariablesUpdateOperation implements XLReleaseOperation {
    public final List<Variable> original;
    public final List<Variable> updated;
    public final boolean byScript;

    public ReleaseVariablesUpdateOperation(List<Variable> original, List<Variable> updated, boolean byScript) {
        this.original = original;
        this.updated = updated;
        this.byScript = byScript;
    }
}
