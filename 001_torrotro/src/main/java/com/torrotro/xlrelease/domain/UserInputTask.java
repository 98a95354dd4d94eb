/*
 * A task whose input variables are its own configured list rather than the ones its text refers
 * to. It never waits before running, so it goes in progress and its variables are filled in during
 * that time.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.variables.Variable;

import java.util.ArrayList;
import java.util.List;

/** Asks a person for the values of some variables of its release; it is done once they are given. */
@Metadata(description = "A task that asks for the values of release variables")
public class UserInputTask extends Task {

    @Property(required = false, description = "Variables of the release to fill in")
    private List<Variable> variables = new ArrayList<>();

    public List<Variable> getVariables() {
        return variables;
    }

    public void setVariables(List<Variable> variables) {
        this.variables = variables;
    }

    @Override
    public List<Variable> getInputVariables() {
        // Returns the stored list itself, unfiltered, unlike Task's version, which keeps only
        // referenced variables that require a value.
        return variables;
    }

    /** The person fills the variables in while the task is in progress. */
    @Override
    boolean waitsForInput() {
        // Without this override, startAfterPrecondition would put the task in WAITING_FOR_INPUT
        // whenever one of its listed variables was empty, which are exactly the values it is meant
        // to collect.
        return false;
    }
}
