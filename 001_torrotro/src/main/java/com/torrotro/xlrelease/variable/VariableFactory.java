/*
 * Static factories that choose the variable class. One decides from a property's kind, the other
 * from the Java type of a value.
 */
package com.torrotro.xlrelease.variable;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.xlrelease.domain.variables.DateVariable;
import com.torrotro.xlrelease.domain.variables.PasswordStringVariable;
import com.torrotro.xlrelease.domain.variables.StringVariable;
import com.torrotro.xlrelease.domain.variables.Variable;

import java.util.Date;

import org.joda.time.DateTime;

import scala.Option;
import scala.Some;

/** Variables of the kind that a property or a value calls for. */
public final class VariableFactory {

    private VariableFactory() {
    }

    /**
     * A variable that can hold the property's values: text (a password one for a password
     * property) or date; the option holds null for the other kinds, so that its orNull gives null.
     */
    public static Option<Variable> createVariableByPropertyDescriptor(PropertyDescriptor propertyDescriptor) {
        Variable variable = null;
        if (propertyDescriptor.getKind() == PropertyKind.STRING) {
            variable = propertyDescriptor.isPassword() ? new PasswordStringVariable() : new StringVariable();
        } else if (propertyDescriptor.getKind() == PropertyKind.DATE) {
            variable = new DateVariable();
        }
        return new Some<>(variable);
    }

    /** A date variable for a date, a text variable otherwise, holding the value. */
    public static Variable createVariableByValueType(String key, Object value, boolean requiresValue, boolean showOnReleaseStart) {
        // Both java.util.Date and Joda DateTime give a DateVariable; any other value, including
        // null, a number or a text, gives a StringVariable.
        Variable variable = value instanceof Date || value instanceof DateTime ? new DateVariable() : new StringVariable();
        variable.setKey(key);
        // For example, key "due" with a Date yields a DateVariable keyed "due" that holds that
        // date.
        variable.setUntypedValue(value);
        variable.setRequiresValue(requiresValue);
        variable.setShowOnReleaseStart(showOnReleaseStart);
        return variable;
    }
}
