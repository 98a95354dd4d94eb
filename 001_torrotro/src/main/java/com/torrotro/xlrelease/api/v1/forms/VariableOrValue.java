/*
 * A request body naming what should replace a variable wherever it is used, either another
 * variable's name or a direct value. Deciding which field is used when both are set is left to the
 * code that reads it.
 */
package com.torrotro.xlrelease.api.v1.forms;

import com.torrotro.xlplatform.documentation.PublicApiRef;

/** What replaces a variable where it is used: another variable ("${key}") or a value. */
@PublicApiRef
public class VariableOrValue {
    private String variable;
    private Object value;

    public String getVariable() {
        return variable;
    }

    public void setVariable(String variable) {
        this.variable = variable;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
