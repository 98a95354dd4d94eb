/*
 * Pairs a task type with an allowed flag and derives the display group and display name from the
 * type's descriptor label each time they are asked for.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.reflect.Type;

/**
 * A task type as offered to a user. A label written "Group: Name" gives its display group and
 * name; otherwise the group is the type's prefix and the name is the label.
 */
public class TaskDefinition {

    private final Type type;
    private final boolean allowed;

    public TaskDefinition(Type type, boolean allowed) {
        this.type = type;
        this.allowed = allowed;
    }

    public static String getDisplayGroup(Type type) {
        String label = type.getDescriptor().getLabel();
        int colon = label.indexOf(':');
        // colon > 0 needs some text before the colon. "Build: Deploy" gives the group "Build",
        // while ":Deploy" or "Deploy" falls back to the type prefix.
        return colon > 0 ? label.substring(0, colon).trim() : type.getPrefix();
    }

    public static String getDisplayName(Type type) {
        String label = type.getDescriptor().getLabel();
        int colon = label.indexOf(':');
        // The name is the trimmed text after the first colon, so "Build: Deploy app" gives "Deploy
        // app"; a label without a colon is returned untrimmed.
        return colon > 0 ? label.substring(colon + 1).trim() : label;
    }

    protected Type getType() {
        return type;
    }

    public String getTypeName() {
        return type.toString();
    }

    public String getDisplayGroup() {
        return getDisplayGroup(type);
    }

    public String getDisplayName() {
        return getDisplayName(type);
    }

    public boolean isAllowed() {
        return allowed;
    }
}
