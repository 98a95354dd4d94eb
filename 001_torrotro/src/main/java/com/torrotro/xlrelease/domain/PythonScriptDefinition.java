/*
 * Wraps a task type and builds its input and output property lists on every call from that type
 * and the PythonScript INPUT or OUTPUT marker, so nothing is cached here.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.List;

/** The definition of a plugin task type, with its input and output properties. */
public class PythonScriptDefinition extends TaskDefinition {

    public PythonScriptDefinition(Type type, boolean allowed) {
        super(type, allowed);
    }

    /**
     * The one-argument form always marks the type as allowed.
     */
    public PythonScriptDefinition(Type type) {
        this(type, true);
    }

    public List<PropertyDescriptor> getInputProperties() {
        return PythonScript.propertiesIn(getType(), PythonScript.INPUT);
    }

    public List<PropertyDescriptor> getOutputProperties() {
        return PythonScript.propertiesIn(getType(), PythonScript.OUTPUT);
    }
}
