/*
 * Builds a custom script task whose script object is a fresh instance of a named plugin type. The
 * builder is package-private and is reached through TaskBuilder.newCustomScript.
 */
package com.torrotro.xlrelease.builder;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.CustomScriptTask;

/** Builds a custom script task running the script of the given plugin type, with that type's defaults. */
public class CustomScriptTaskBuilder {

    private final CustomScriptTask task = new CustomScriptTask();

    /**
     * The type name must be known to the type system. The script instance is created without an
     * id, and the setters only change the task around it.
     */
    CustomScriptTaskBuilder(String pythonScriptType) {
        task.setPythonScript(Type.valueOf(pythonScriptType).getDescriptor().newInstance(null));
    }

    public CustomScriptTaskBuilder withId(String id) {
        task.setId(id);
        return this;
    }

    public CustomScriptTaskBuilder withStatusLine(String statusLine) {
        task.setStatusLine(statusLine);
        return this;
    }

    public CustomScriptTask build() {
        return task;
    }
}
