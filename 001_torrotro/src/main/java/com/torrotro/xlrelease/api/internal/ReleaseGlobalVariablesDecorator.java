/*
 * A decorator that copies the global variables from VariableService into each release's metadata
 * under "globalVariables". It does this for every release passed to it, without checking whether a
 * user is logged in.
 */
package com.torrotro.xlrelease.api.internal;

import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.service.VariableService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** The global variables, for releases to show and replace "${global.name}". */
@Component
public class ReleaseGlobalVariablesDecorator implements InternalMetadataDecoratorService.Decorator {
    private final VariableService variableService;

    @Autowired
    public ReleaseGlobalVariablesDecorator(VariableService variableService) {
        this.variableService = variableService;
    }

    public static String GLOBAL_VARIABLES() {
        return "globalVariables";
    }

    @Override
    public String name() {
        return GLOBAL_VARIABLES();
    }

    @Override
    public void decorate(Release release) {
        // Every call fetches the global variables again. The "OrEmpty" method name suggests the
        // entry is never null, although that is decided by VariableService.
        release.get$metadata().put(GLOBAL_VARIABLES(), variableService.findGlobalVariablesOrEmpty());
    }
}
