/*
 * A base for automated script tasks. It marks every subclass automated in the constructor and
 * holds the script engine name, which is "jython" by default.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

/** An automated task that runs a script on a script engine. */
@Metadata(virtual = true)
public abstract class BaseScriptTask extends Task {

    /**
     * The default is given both to the type system and as a Java initializer, so a task built
     * directly in code has it too.
     */
    @Property(required = false, hidden = true, defaultValue = "jython")
    protected String engine = "jython";

    protected BaseScriptTask() {
        automated = true;
    }

    public String getEngine() {
        return engine;
    }
}
