/*
 * Abstract base for script tasks whose subclasses supply their own script text through getScript.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;

/** A script task whose script text it holds itself. */
@Metadata(virtual = true)
public abstract class ResolvableScriptTask extends BaseScriptTask {

    public abstract String getScript();
}
