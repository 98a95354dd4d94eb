/*
 * Describes one imported item by its id and title, with the warnings raised while importing it. It
 * is marked as part of the public API, so its getters form an external contract.
 */
package com.torrotro.xlrelease.views;

import com.google.common.collect.Lists;
import com.torrotro.xlplatform.documentation.PublicApiRef;

import java.util.Collection;

@PublicApiRef
public class ImportResult {

    private String id;
    private String title;
    private Collection<String> warnings = Lists.newArrayList();

    public ImportResult(String id, String title, Collection<String> warnings) {
        this.id = id;
        this.title = title;
        // Replaces the default empty list with the caller's collection as given, so getWarnings
        // returns that same collection, null included.
        this.warnings = warnings;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Collection<String> getWarnings() {
        return warnings;
    }
}
