/*
 * Converts ids between stored and view form for two roots; the id serializers and
 * IdParamUnmarshaller rely on it.
 */
package com.torrotro.deployit.plumbing.id;

/**
 * The two id spaces of the REST layer. Stored ids are paths under a root ("Applications/Release1/Phase2");
 * views and URLs carry them without the root and with dashes for slashes ("Release1-Phase2").
 */
public enum IdType {
    DOMAIN("Applications"), CONFIGURATION("Configuration");

    private final String root;

    IdType(String root) {
        this.root = root;
    }

    public String convertToViewId(String internalId) {
        if (internalId == null) {
            return null;
        }
        // An id under another root keeps its whole path, so "Other/A/B" becomes "Other-A-B".
        String path = internalId.startsWith(root + "/") ? internalId.substring(root.length() + 1) : internalId;
        return path.replace('/', '-');
    }

    /** Ids that already start with the root are taken as internal ids. */
    public String convertToInternalId(String viewId) {
        // With DOMAIN, "Release1-Phase2" becomes "Applications/Release1/Phase2", and null stays
        // null.
        if (viewId == null || viewId.startsWith(root)) {
            return viewId;
        }
        return root + "/" + viewId.replace('-', '/');
    }
}
