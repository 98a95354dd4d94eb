/*
 * Holds the search criteria as set from the request and applies none of them itself.
 */
package com.torrotro.xlrelease.views;

import java.util.List;

/** What a template search keeps: a part of the title and all the tags; null keeps every template. */
public class TemplateFilters {
    private String title;
    /**
     * The tags list is stored as given, not copied.
     */
    private List<String> tags;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }
}
