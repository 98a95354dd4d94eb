/*
 * A value-provider configuration whose choices are a plain list of strings. The list is empty by
 * default and is returned directly, so changes made through getValues alter this object.
 */
package com.torrotro.xlrelease.domain.variables;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

import java.util.ArrayList;
import java.util.List;

/** A variable's possible values, given as a list. */
@Metadata(description = "Possible values given as a list")
public class ListOfStringValueProviderConfiguration extends ValueProviderConfiguration {

    @Property(required = false)
    private List<String> values = new ArrayList<>();

    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }
}
