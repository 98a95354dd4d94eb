/*
 * A concrete script task whose Jython script is a plain stored property, and getScript returns it
 * as it is.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

/** Runs the Jython script that it holds. */
@Metadata(description = "A task that runs a Jython script")
public class ScriptTask extends ResolvableScriptTask {

    /**
     * The property is optional, so getScript may return null for a task that has no script yet.
     */
    @Property(required = false, size = Property.Size.LARGE)
    private String script;

    @Override
    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }
}
