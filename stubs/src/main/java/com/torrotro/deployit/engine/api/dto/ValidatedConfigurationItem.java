// Replacement for the platform's validated item (the platform library is not available): an item
// together with the validation messages about it; the item's own calls go to the wrapped item.
package com.torrotro.deployit.engine.api.dto;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;

import java.util.List;

public class ValidatedConfigurationItem implements ConfigurationItem {

    private final ConfigurationItem wrapped;
    private final List<ValidationMessage> validations;

    public ValidatedConfigurationItem(ConfigurationItem wrapped, List<ValidationMessage> validations) {
        this.wrapped = wrapped;
        this.validations = validations;
    }

    public ConfigurationItem getWrapped() {
        return wrapped;
    }

    public List<ValidationMessage> getValidations() {
        return validations;
    }

    @Override
    public String getId() {
        return wrapped.getId();
    }

    @Override
    public void setId(String id) {
        wrapped.setId(id);
    }

    @Override
    public String getName() {
        return wrapped.getName();
    }

    @Override
    public Type getType() {
        return wrapped.getType();
    }

    @Override
    public <T> T getProperty(String name) {
        return wrapped.getProperty(name);
    }

    @Override
    public void setProperty(String name, Object value) {
        wrapped.setProperty(name, value);
    }

    @Override
    public boolean hasProperty(String name) {
        return wrapped.hasProperty(name);
    }
}
