/*
 * A text variable whose field has password = true on its Property. Untyped input goes through
 * TextValues.toText, so only text or null is accepted, and isPassword always reports true.
 */
package com.torrotro.xlrelease.domain.variables;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

/** A text variable whose value is a password, stored encrypted and never shown. */
@Metadata(description = "A password variable")
public class PasswordStringVariable extends Variable<String> {

    @Property(required = false, password = true)
    private String value;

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

    /**
     * An empty string, not null, stands for no value here.
     */
    @Override
    public String getEmptyValue() {
        return "";
    }

    @Override
    public boolean isPassword() {
        return true;
    }
}
