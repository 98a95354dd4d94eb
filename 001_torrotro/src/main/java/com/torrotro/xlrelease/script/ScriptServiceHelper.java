/*
 * Reads values back out of a ScriptContext after a script has run: the release and global variable
 * maps stored under DefaultScriptService attributes, and the values a custom script task left for
 * its transitional and output properties. Each property value is converted through a Variable
 * matching its property descriptor, so the returned map holds the variable's typed value rather
 * than the raw script object.
 */
package com.torrotro.xlrelease.script;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.variables.StringVariable;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.variable.VariableFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.script.ScriptContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ScriptServiceHelper {
    private static final Logger logger = LoggerFactory.getLogger(ScriptServiceHelper.class);
    /**
     * Unchecked cast: whatever map was stored under the attribute is returned as is.
     */
    public static Map<String, Object> extractReleaseVariables(ScriptContext context) {
        Object attribute = context.getAttribute(DefaultScriptService.ATTRIBUTE_RELEASE_VARIABLES);
        if (attribute != null) {
            return (Map<String, Object>) attribute;
        } else {
            // An absent attribute yields an immutable empty map, so callers must not add to the
            // result in that case.
            return Collections.emptyMap();
        }
    }

    public static Map<String, Object> extractGlobalVariables(ScriptContext context) {
        Object attribute = context.getAttribute(DefaultScriptService.ATTRIBUTE_GLOBAL_VARIABLES);
        if (attribute != null) {
            return (Map<String, Object>) attribute;
        } else {
            return Collections.emptyMap();
        }
    }

    public static Map<String, Object> extractTransitionalAndOutputPropertyValues(CustomScriptTask task, ScriptContext scriptContext) {
        final Collection<PropertyDescriptor> transitionalAndOutputProperties = task.getPythonScript().getTransitionalAndOutputProperties();
        Map<String, Object> propertyValues = new HashMap<>();

        for (PropertyDescriptor propertyDescriptor : transitionalAndOutputProperties) {
            String propertyName = propertyDescriptor.getName();
            // getAttribute searches the context's scopes from lowest to highest, so an
            // engine-scope binding wins over a global one of the same name.
            Object attr = scriptContext.getAttribute(propertyName);
            // A property the script never set, or set to null, is left out of the result rather
            // than stored as null.
            if (attr == null) {
                logger.debug("Python script task {} did not return a value for property {}", task.getId(), propertyDescriptor.getName());
                continue;
            }

            attr = convertOutputPropertyValue(propertyDescriptor, attr);
            propertyValues.put(propertyName, attr);
        }
        return propertyValues;
    }

    private static Object convertOutputPropertyValue(PropertyDescriptor propertyDescriptor, Object propertyValue) {
        // A descriptor that yields no variable falls back to a StringVariable for the conversion.
        Variable variable = (Variable) Optional.ofNullable(VariableFactory.createVariableByPropertyDescriptor(propertyDescriptor).orNull(null)).orElse(new StringVariable());
        try {
            variable.setUntypedValue(propertyValue);
            return variable.getValue();
        } catch (IllegalArgumentException e) {
            // The rethrown message names the value, its runtime class, the property kind and the
            // property name, for example value 'abc' of type String.
            throw new IllegalArgumentException(String.format("Cannot store value '%s' of type %s into %s property '%s'",
                    propertyValue, propertyValue.getClass().getSimpleName(), propertyDescriptor.getKind(), propertyDescriptor.getName()));
        }
    }
}
