/*
 * Fills a JSR-223 script context with the objects a script can use, all in engine scope. These are
 * the task, phase and release, each API service, a shared logger, the release and global variable
 * maps, and a task's configuration properties. Variable maps become read-only views when the
 * caller is not authenticated or lacks the matching edit permission. Property names are also
 * collected into lists stored under ScriptExecutor.CONTEXT_BINDINGS_TO_WRAP and
 * CONTEXT_BINDINGS_TO_UNWRAP.
 */
package com.torrotro.xlrelease.script;

import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.api.XLReleaseServiceHolder;
import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.XLReleasePermissions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;
import javax.script.SimpleScriptContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XlrScriptContext extends SimpleScriptContext {

    // Logger exposed to scripts as "logger".
    private static final Logger scriptLogger = LoggerFactory.getLogger("xlrelease.script");

    /**
     * Held only for callers through the getter and setter; nothing else in this class reads it.
     */
    private String scriptPathForLog;

    public void addDomainObjects(Task task) {
        Release release = task.getRelease();

        // domain objects are not wrapped in sugar
        this.setAttribute("release", release, SimpleScriptContext.ENGINE_SCOPE);
        this.setAttribute("phase", task.getPhase(), SimpleScriptContext.ENGINE_SCOPE);
        this.setAttribute("task", task, SimpleScriptContext.ENGINE_SCOPE);
    }

    /**
     * Each service is bound under its serviceName with a leading underscore, so a service named
     * "foo" becomes "_foo". If two services share a name, only the last one stays bound.
     */
    public void addApi() {
        // API services are not wrapped in sugar
        XLReleaseServiceHolder.getApiServices().forEach(apiService -> this.setAttribute("_" + apiService.serviceName(), apiService, SimpleScriptContext.ENGINE_SCOPE));
    }

    public void addScriptLogger() {
        // access to the script logger
        this.setAttribute("logger", scriptLogger, SimpleScriptContext.ENGINE_SCOPE);
    }

    /**
     * Without edit permission the script gets an unmodifiable view, so a write throws
     * UnsupportedOperationException. With permission, the caller's own map is bound, so the
     * script's changes land in that map. Authentication is checked first, so hasPermission is only
     * asked for authenticated users.
     */
    void addReleaseVariables(Release release, PermissionChecker permissions, Map<String, Object> releaseVariables) {
        if (!permissions.isAuthenticated() || !permissions.hasPermission(XLReleasePermissions.EDIT_RELEASE, release)) {
            releaseVariables = Collections.unmodifiableMap(releaseVariables);
        }
        this.setAttribute(DefaultScriptService.ATTRIBUTE_RELEASE_VARIABLES, releaseVariables, SimpleScriptContext.ENGINE_SCOPE);
    }

    void addGlobalVariables(PermissionChecker permissions, Map<String, Object> globalVariables) {
        // Same rule as addReleaseVariables, but checked against the global EDIT_GLOBAL_VARIABLES
        // permission rather than a permission on one release.
        if (!permissions.isAuthenticated() || !permissions.hasGlobalPermission(XLReleasePermissions.EDIT_GLOBAL_VARIABLES)) {
            globalVariables = Collections.unmodifiableMap(globalVariables);
        }
        this.setAttribute(DefaultScriptService.ATTRIBUTE_GLOBAL_VARIABLES, globalVariables, SimpleScriptContext.ENGINE_SCOPE);
    }

    /**
     * A property that references a Configuration subtype is bound as a map of that configuration's
     * own property values and is not recorded for wrapping. Every other property is bound as its
     * raw value, and its name is appended to the wrap list.
     */
    public void addProperties(ConfigurationItem configurationItem, Collection<PropertyDescriptor> properties) {
        for (PropertyDescriptor propertyDescriptor : properties) {
            String propertyName = propertyDescriptor.getName();
            if (ciIsSubTypeOfConfiguration(propertyDescriptor)) {
                this.setAttribute(propertyName, getPropertiesMap(configurationItem, propertyName), SimpleScriptContext.ENGINE_SCOPE);
            } else {
                this.setAttribute(propertyName, configurationItem.getProperty(propertyName), SimpleScriptContext.ENGINE_SCOPE);
                addBindingToSugarify(propertyName, this, ScriptExecutor.CONTEXT_BINDINGS_TO_WRAP);
            }
        }
    }

    public void addPropertyBindings(Collection<PropertyDescriptor> properties) {
        // Records every given property name in the unwrap list without binding any value.
        properties.forEach(pd -> addBindingToSugarify(pd.getName(), this, ScriptExecutor.CONTEXT_BINDINGS_TO_UNWRAP));
    }

    public void setScriptPathForLog(String scriptPathForLog) {
        this.scriptPathForLog = scriptPathForLog;
    }

    public String getScriptPathForLog() {
        return scriptPathForLog;
    }

    private Map<String, Object> getPropertiesMap(ConfigurationItem configurationItem, String propertyName) {
        Configuration ciProperty = configurationItem.getProperty(propertyName);
        // Stays null when the property is unset, so the script sees a null binding rather than an
        // empty map.
        Map<String, Object> ciProperties = null;
        if (null != ciProperty) {
            ciProperties = new HashMap<>();
            Descriptor descriptor = ciProperty.getType().getDescriptor();
            // The keys come from the descriptor of the configuration's actual type, so a subtype's
            // extra properties are included.
            for (PropertyDescriptor ciPropertyDescriptor : descriptor.getPropertyDescriptors()) {
                ciProperties.put(ciPropertyDescriptor.getName(), ciProperty.getProperty(ciPropertyDescriptor.getName()));
            }
        }
        return ciProperties;
    }

    private boolean ciIsSubTypeOfConfiguration(PropertyDescriptor propertyDescriptor) {
        // The && short-circuit means getReferencedType is only consulted for CI-kind properties.
        return propertyDescriptor.getKind() == PropertyKind.CI
                && propertyDescriptor.getReferencedType().isSubTypeOf(Type.valueOf(Configuration.class));
    }

    private void addBindingToSugarify(String bindingName, ScriptContext scriptContext, String sugarifyType) {
        @SuppressWarnings("unchecked")
        List<String> sugarifiedNames = (List) scriptContext.getAttribute(sugarifyType);
        // The list is created on first use and stored in engine scope. Later calls append to that
        // same list, and a repeated name is kept twice.
        if (sugarifiedNames == null) {
            sugarifiedNames = new ArrayList<>();
            scriptContext.setAttribute(sugarifyType, sugarifiedNames, ScriptContext.ENGINE_SCOPE);
        }
        sugarifiedNames.add(bindingName);
    }
}
