/*
 * Converts a script property between its stored value and the value the screens send and show.
 * toView and fromView mirror each other: a variable name takes the place of the value, and a
 * configuration travels as its view id while it is stored as the item read from the repository.
 */
package com.torrotro.xlrelease.variable;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plumbing.id.IdType;
import com.torrotro.xlrelease.repository.ConfigurationRepository;

import scala.Tuple2;

/**
 * The values of a script's properties as the screens show them: a property that takes its value
 * from a variable shows the variable ("${key}"), a configuration its view id.
 */
public final class VariableViewHelper {

    /**
     * Static methods only; no instance is ever made.
     */
    private VariableViewHelper() {
    }

    /**
     * A non-empty variable name wins over the value whatever the property kind; otherwise only
     * configuration references change, to the view form of their id, and a null reference stays
     * null.
     */
    public static Object toView(PropertyDescriptor pd, String variable, Object value, boolean useViewForStrings) {
        if (variable != null && !variable.isEmpty()) {
            return variable;
        }
        if (pd.getKind() == PropertyKind.CI) {
            return value == null ? null : IdType.CONFIGURATION.convertToViewId(((ConfigurationItem) value).getId());
        }
        return value;
    }

    /**
     * The variable that the view value names (empty when none) and the value to store: a text
     * property keeps its text, references and all; another property named by a variable gets no
     * value, and a configuration is read by its view id.
     */
    public static Tuple2<String, Object> fromView(PropertyDescriptor pd, Object viewValue, ConfigurationRepository configurationRepository) {
        // Only non-text kinds are checked for a lone variable, so for a text property a value such
        // as "${key}" is not treated as a variable and is stored as the value with an empty
        // variable name.
        if (pd.getKind() != PropertyKind.STRING && viewValue instanceof String && VariableHelper.containsOnlyVariable((String) viewValue)) {
            return new Tuple2<>((String) viewValue, null);
        }
        if (pd.getKind() == PropertyKind.CI) {
            // The view value must be a view id string here; it is turned back into an internal id
            // and the item is read from the repository.
            return new Tuple2<>("", configurationRepository.read(IdType.CONFIGURATION.convertToInternalId((String) viewValue)));
        }
        return new Tuple2<>("", viewValue);
    }
}
