/*
 * Value object for the longest-release report: the release's id and title with its duration in
 * milliseconds, which TopLongestReleaseExport spells out in words.
 */
package com.torrotro.xlrelease.reports;

/**
 * An archived release and how long it ran, in milliseconds.
 */
public class ReleaseDuration {

    private String releaseId;
    private String releaseTitle;
    private long duration;

    public ReleaseDuration(String releaseId, String releaseTitle, long duration) {
        this.releaseId = releaseId;
        this.releaseTitle = releaseTitle;
        this.duration = duration;
    }

    public String getReleaseId() {
        return releaseId;
    }

    public String getReleaseTitle() {
        return releaseTitle;
    }

    public long getDuration() {
        return duration;
    }
}
