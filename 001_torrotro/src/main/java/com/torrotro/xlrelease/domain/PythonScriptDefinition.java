package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.List;
import java.util.stream.Collectors;

/** The definition of a plugin task type, with its input and output properties. */
public class PythonScriptDefinition extends TaskDefinition {

    public PythonScriptDefinition(Type type, boolean allowed) {
        super(type, allowed);
    }

    public PythonScriptDefinition(Type type) {
        this(type, true);
    }

    public List<PropertyDescriptor> getInputProperties() {
        return propertiesIn(PythonScript.INPUT);
    }

    public List<PropertyDescriptor> getOutputProperties() {
        return propertiesIn(PythonScript.OUTPUT);
    }

    private List<PropertyDescriptor> propertiesIn(String category) {
        return getType().getDescriptor().getPropertyDescriptors().stream().filter(pd -> category.equals(pd.getCategory())).collect(Collectors.toList());
    }
}
