/*
 * Public API form for starting a release; it adds nothing to CreateRelease and passes title,
 * variables and password variables to its constructor.
 */
package com.torrotro.xlrelease.api.v1.forms;

import com.torrotro.xlplatform.documentation.PublicApiRef;

import java.util.Map;

@PublicApiRef
public class StartRelease extends CreateRelease {
    public StartRelease() {
    }

    public StartRelease(String title, Map<String, String> variables, Map<String, String> releasePasswordVariables) {
        super(title, variables, releasePasswordVariables);
    }
}
