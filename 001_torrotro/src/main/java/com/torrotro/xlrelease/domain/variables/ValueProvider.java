/*
 * Supplies the possible values of type U for a given configuration of type T.
 */
package com.torrotro.xlrelease.domain.variables;

import java.util.Collection;

public interface ValueProvider<U, T extends ValueProviderConfiguration> {
    Collection<U> possibleValues(T configuration);

    Class<T> getValueProviderConfigurationClass();
}
