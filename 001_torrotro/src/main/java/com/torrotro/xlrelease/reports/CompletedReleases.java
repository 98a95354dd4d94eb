/*
 * Holds two counts, completed releases and releases created from templates; both are fixed by the
 * constructor with no setters, so each instance is a read-only snapshot.
 */
package com.torrotro.xlrelease.reports;

public class CompletedReleases {

    private long completedReleases;
    private long createdFromTemplates;

    public CompletedReleases(long completedReleases, long createdFromTemplates) {
        this.completedReleases = completedReleases;
        this.createdFromTemplates = createdFromTemplates;
    }

    public long getCompletedReleases() {
        return this.completedReleases;
    }

    public long getCreatedFromTemplates() {
        return this.createdFromTemplates;
    }
}
