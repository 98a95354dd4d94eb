/*
 * Lists the concrete types that plugins register for custom script tasks and release triggers.
 * Both lists come from the descriptor registry's subtypes of a base class, with virtual types
 * dropped.
 */
package com.torrotro.xlrelease.customscripts;

import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.PythonScript;
import com.torrotro.xlrelease.domain.ReleaseTrigger;

import java.util.List;

import org.springframework.stereotype.Component;

import static java.util.stream.Collectors.toList;

/**
 * The script types that plugins define: custom script tasks (PythonScript) and release triggers.
 */
@Component
public class ScriptTypes {

    public List<Type> getPythonScriptTypes() {
        return concreteSubtypesOf(PythonScript.class);
    }

    public List<Type> getReleaseTriggerTypes() {
        return concreteSubtypesOf(ReleaseTrigger.class);
    }

    /**
     * Drops every type whose descriptor is marked virtual, that is, a type declared with virtual =
     * true, as the abstract bases in this code are.
     */
    private List<Type> concreteSubtypesOf(Class<?> base) {
        return DescriptorRegistry.getSubtypes(Type.valueOf(base)).stream()
                .filter(type -> !type.getDescriptor().isVirtual()).collect(toList());
    }
}
