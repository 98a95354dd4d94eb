/*
 * A plain text variable. setUntypedValue accepts only text or null through TextValues.toText, and
 * its empty value is an empty string.
 */
package com.torrotro.xlrelease.domain.variables;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

@Metadata(description = "A text variable")
public class StringVariable extends Variable<String> {

    @Property(required = false)
    private String value;

    public StringVariable() {
    }

    /**
     * Sets only the key inherited from Variable; the value stays null until something sets it.
     */
    public StringVariable(String key) {
        this.key = key;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public void setUntypedValue(Object value) {
        this.value = TextValues.toText(value);
    }

    @Override
    public String getEmptyValue() {
        return "";
    }
}
