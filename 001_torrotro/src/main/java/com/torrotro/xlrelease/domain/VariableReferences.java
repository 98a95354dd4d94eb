package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.domain.variables.Variable;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the release variables that items refer to as "${key}" in their text properties, lists and
 * maps, through the items they contain. Comments, attachments, teams, triggers, extensions and the
 * variables themselves are not searched, and global variables ("${global.name}") are left out.
 */
final class VariableReferences {

    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}$]+)}");

    private VariableReferences() {
    }

    static Set<String> keysIn(ConfigurationItem item) {
        Set<String> keys = new LinkedHashSet<>();
        collect(item, keys);
        return keys;
    }

    @SuppressWarnings("unchecked")
    private static void collect(ConfigurationItem item, Set<String> keys) {
        if (item == null || item instanceof Variable || item instanceof Comment || item instanceof Attachment || item instanceof Team
                || item instanceof ReleaseTrigger || item instanceof ReleaseExtension) {
            return;
        }
        for (PropertyDescriptor pd : item.getType().getDescriptor().getPropertyDescriptors()) {
            Object value = pd.get(item);
            if (value == null) {
                continue;
            }
            switch (pd.getKind()) {
                case STRING:
                    addKeys((String) value, keys);
                    break;
                case LIST_OF_STRING:
                case SET_OF_STRING:
                    ((Collection<String>) value).forEach(text -> addKeys(text, keys));
                    break;
                case MAP_STRING_STRING:
                    ((Map<String, String>) value).values().forEach(text -> addKeys(text, keys));
                    break;
                case CI:
                    if (pd.isAsContainment()) {
                        collect((ConfigurationItem) value, keys);
                    }
                    break;
                case LIST_OF_CI:
                case SET_OF_CI:
                    if (pd.isAsContainment()) {
                        ((Collection<ConfigurationItem>) value).forEach(child -> collect(child, keys));
                    }
                    break;
                default:
            }
        }
    }

    private static void addKeys(String text, Set<String> keys) {
        if (text == null) {
            return;
        }
        Matcher matcher = VARIABLE.matcher(text);
        while (matcher.find()) {
            if (!matcher.group(1).startsWith("global.")) {
                keys.add(matcher.group(1));
            }
        }
    }
}
