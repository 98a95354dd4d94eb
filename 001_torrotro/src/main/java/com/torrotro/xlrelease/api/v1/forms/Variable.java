/*
 * Turns a variable sent to the API into a domain variable. The type field is a type name that the
 * plugin type system resolves and instantiates. All the settings and the raw value are then copied
 * onto the new instance. The two flags default to true, so a request that leaves them out creates
 * a variable that needs a value and is shown when the release starts.
 */
package com.torrotro.xlrelease.api.v1.forms;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlplatform.documentation.PublicApiRef;
import com.torrotro.xlrelease.domain.variables.StringVariable;

/** A new variable: its key, kind ("xlrelease.StringVariable" when none is given), value and settings. */
@PublicApiRef
public class Variable {
    private String key;
    private String type;
    /**
     * This is an Object so that each variable kind can accept its own value shape. It is converted
     * only in toReleaseVariable.
     */
    private Object value;
    private String label;
    private String description;
    /**
     * Both flags start as true. The three-argument constructor overrides only requiresValue.
     */
    private boolean requiresValue = true;
    private boolean showOnReleaseStart = true;

    public Variable() {
    }

    /**
     * These constructors leave type null, which makes toReleaseVariable build a StringVariable.
     */
    public Variable(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public Variable(String key, Object value, boolean requiresValue) {
        this(key, value);
        this.requiresValue = requiresValue;
    }

    /** The domain variable of the given kind, with its value taken as that kind takes it. */
    public com.torrotro.xlrelease.domain.variables.Variable toReleaseVariable() {
        // With type null this uses StringVariable. Otherwise the string is resolved by
        // Type.valueOf, so it must name a type the type system knows.
        Type variableType = type == null ? Type.valueOf(StringVariable.class) : Type.valueOf(type);
        // The instance is created without an id; giving it one is left to whoever stores it.
        com.torrotro.xlrelease.domain.variables.Variable variable = variableType.getDescriptor().newInstance(null);
        variable.setKey(key);
        variable.setLabel(label);
        variable.setDescription(description);
        variable.setRequiresValue(requiresValue);
        variable.setShowOnReleaseStart(showOnReleaseStart);
        // The value is set last, after the settings, and the variable converts it through
        // setUntypedValue.
        variable.setUntypedValue(value);
        return variable;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isRequiresValue() {
        return requiresValue;
    }

    public void setRequiresValue(boolean requiresValue) {
        this.requiresValue = requiresValue;
    }

    public boolean isShowOnReleaseStart() {
        return showOnReleaseStart;
    }

    public void setShowOnReleaseStart(boolean showOnReleaseStart) {
        this.showOnReleaseStart = showOnReleaseStart;
    }
}
