/*
 * Plain value object for the longest-phase report, filled only through its constructor. Its
 * getters give the phase id and title, the release title and the duration in milliseconds that the
 * export formats.
 */
package com.torrotro.xlrelease.reports;

/**
 * A phase of an archived release and how long it ran, in milliseconds.
 */
public class PhaseDuration {

    private String phaseId;
    private String phaseTitle;
    private String releaseTitle;
    private long duration;

    public PhaseDuration(String phaseId, String phaseTitle, String releaseTitle, long duration) {
        this.phaseId = phaseId;
        this.phaseTitle = phaseTitle;
        this.releaseTitle = releaseTitle;
        this.duration = duration;
    }

    public String getPhaseId() {
        return phaseId;
    }

    public String getPhaseTitle() {
        return phaseTitle;
    }

    public String getReleaseTitle() {
        return releaseTitle;
    }

    public long getDuration() {
        return duration;
    }
}
