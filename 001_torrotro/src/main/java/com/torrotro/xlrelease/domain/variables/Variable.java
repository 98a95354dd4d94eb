/*
 * Base of the variable kinds: it holds the key, label, description, flags and optional value
 * provider that all kinds share, while each subclass stores and converts its own typed value. The
 * generic helpers for emptiness, string form and assignability are built only on getValue and
 * setUntypedValue. A new kind therefore has to implement just the four abstract methods.
 */
package com.torrotro.xlrelease.domain.variables;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/**
 * A named value of a release, template or the global variables, referred to as "${key}". Each
 * kind holds its value in its own typed property.
 */
@Metadata(virtual = true)
public abstract class Variable<T> extends BaseConfigurationItem {

    @Property(description = "The name, used as ${key}")
    protected String key;

    @Property(required = false)
    protected String label;

    @Property(required = false)
    protected String description;

    @Property(required = false, defaultValue = "true")
    protected boolean requiresValue = true;

    @Property(required = false, defaultValue = "true")
    protected boolean showOnReleaseStart = true;

    /**
     * Declared as containment in its property metadata; null when the variable has no value
     * provider.
     */
    @Property(required = false, asContainment = true)
    protected ValueProviderConfiguration valueProvider;

    public abstract T getValue();

    public abstract void setValue(T value);

    /** Sets a value of any type that converts to this kind; other types raise IllegalArgumentException. */
    public abstract void setUntypedValue(Object value);

    /** The value that stands for "no value" in scripts. */
    public abstract T getEmptyValue();

    /** True when setUntypedValue would take the value. */
    public boolean isValueAssignableFrom(Object value) {
        // Tries the conversion on a fresh instance of this variable's own type, made through its
        // descriptor with no id, so this variable's value is never touched by the test. Only
        // IllegalArgumentException means "not assignable"; any other exception from the conversion
        // reaches the caller.
        try {
            ((Variable<?>) getType().getDescriptor().newInstance(null)).setUntypedValue(value);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public boolean isPassword() {
        return false;
    }

    public boolean isValueEmpty() {
        T value = getValue();
        // Goes by the string form: a null value, or one whose toString is "", such as an empty
        // string, counts as empty.
        return value == null || value.toString().isEmpty();
    }

    public String getValueAsString() {
        T value = getValue();
        // A null value becomes "", so callers always get a string, and an unset value looks the
        // same as an empty string.
        return value == null ? "" : value.toString();
    }

    /** "${key}" gives "key"; a plain key is returned as it is. */
    public static String withoutSyntax(String key) {
        // Both ends must match: "${}" gives "", while "${a" or "a}" comes back unchanged, as does
        // null.
        return key != null && key.startsWith("${") && key.endsWith("}") ? key.substring(2, key.length() - 1) : key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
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

    public boolean getRequiresValue() {
        return requiresValue;
    }

    public void setRequiresValue(boolean requiresValue) {
        this.requiresValue = requiresValue;
    }

    public boolean getShowOnReleaseStart() {
        return showOnReleaseStart;
    }

    public void setShowOnReleaseStart(boolean showOnReleaseStart) {
        this.showOnReleaseStart = showOnReleaseStart;
    }

    public ValueProviderConfiguration getValueProvider() {
        return valueProvider;
    }

    public void setValueProvider(ValueProviderConfiguration valueProvider) {
        this.valueProvider = valueProvider;
    }
}
