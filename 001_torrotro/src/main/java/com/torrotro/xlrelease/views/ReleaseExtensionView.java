/*
 * Copies an extension's id and type for display, with the type kept as its toString text.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.domain.ReleaseExtension;

/** A release extension as the screens show it; extensions with their own converter add to it. */
public class ReleaseExtensionView {
    private String id;
    private String type;

    /**
     * Leaves id and type null; there are no setters, so only the other constructor fills them in
     * this class.
     */
    public ReleaseExtensionView() {
    }

    public ReleaseExtensionView(ReleaseExtension extension) {
        this.id = extension.getId();
        this.type = extension.getType().toString();
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }
}
