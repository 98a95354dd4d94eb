/*
 * Variable form that can be read from JSON even when it carries properties the view does not
 * declare. Each constructor simply forwards to the matching Variable constructor.
 */
package com.torrotro.xlrelease.views;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.torrotro.xlrelease.api.v1.forms.Variable;

/**
 * Unknown JSON properties are ignored rather than raising a deserialization error.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VariableView extends Variable {
    
    public VariableView() {
        super();
    }
    
    public VariableView(String key, String value) {
        super(key, value);
    }
    
    public VariableView(String key, String value, boolean required) {
        super(key, value, required);
    }

}
