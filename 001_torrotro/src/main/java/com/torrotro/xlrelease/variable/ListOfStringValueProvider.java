/*
 * Offers, as a variable's possible values, the fixed list of strings held in its provider
 * configuration. It also names that configuration class, so callers can match the provider to its
 * configuration type.
 */
package com.torrotro.xlrelease.variable;

import com.torrotro.xlrelease.domain.variables.ListOfStringValueProviderConfiguration;
import com.torrotro.xlrelease.domain.variables.ValueProvider;

import java.util.ArrayList;
import java.util.Collection;

import org.springframework.stereotype.Component;

@Component
public class ListOfStringValueProvider implements ValueProvider<String, ListOfStringValueProviderConfiguration> {

    @Override
    public Collection<String> possibleValues(ListOfStringValueProviderConfiguration configuration) {
        // Returns a new list, so callers can change the result without touching the
        // configuration's values.
        return new ArrayList<>(configuration.getValues());
    }

    @Override
    public Class<ListOfStringValueProviderConfiguration> getValueProviderConfigurationClass() {
        return ListOfStringValueProviderConfiguration.class;
    }
}
