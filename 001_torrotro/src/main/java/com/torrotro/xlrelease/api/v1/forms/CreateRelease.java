/*
 * A request body for creating a release from a template. Plain variable values and password
 * variable values are kept in separate maps.
 */
package com.torrotro.xlrelease.api.v1.forms;

import com.torrotro.xlplatform.documentation.PublicApiRef;

import java.util.Date;
import java.util.Map;

/** What a release made from a template takes: its title, variable values and start. */
@PublicApiRef
public class CreateRelease {
    private String releaseTitle;
    private Map<String, String> releaseVariables;
    private Map<String, String> releasePasswordVariables;
    /**
     * When this is null the release has no scheduled start; hasScheduledStartDate tests exactly
     * that.
     */
    private Date scheduledStartDate;
    /**
     * This defaults to false. The three-argument constructor does not set it, nor the start date.
     */
    private boolean autoStart;

    public CreateRelease() {
    }

    /**
     * Leaves scheduledStartDate null and autoStart false. The maps are stored as given, so later
     * changes to the caller's map show up here, and null stays null.
     */
    public CreateRelease(String releaseTitle, Map<String, String> releaseVariables, Map<String, String> releasePasswordVariables) {
        this.releaseTitle = releaseTitle;
        this.releaseVariables = releaseVariables;
        this.releasePasswordVariables = releasePasswordVariables;
    }

    public String getReleaseTitle() {
        return releaseTitle;
    }

    public void setReleaseTitle(String releaseTitle) {
        this.releaseTitle = releaseTitle;
    }

    public Map<String, String> getReleaseVariables() {
        return releaseVariables;
    }

    public void setReleaseVariables(Map<String, String> releaseVariables) {
        this.releaseVariables = releaseVariables;
    }

    public Map<String, String> getReleasePasswordVariables() {
        return releasePasswordVariables;
    }

    public void setReleasePasswordVariables(Map<String, String> releasePasswordVariables) {
        this.releasePasswordVariables = releasePasswordVariables;
    }

    public boolean hasScheduledStartDate() {
        return scheduledStartDate != null;
    }

    public Date getScheduledStartDate() {
        return scheduledStartDate;
    }

    public void setScheduledStartDate(Date scheduledStartDate) {
        this.scheduledStartDate = scheduledStartDate;
    }

    /**
     * The getter uses the "get" prefix instead of "is". Any mapper that finds properties by
     * accessor name sees it under that name.
     */
    public boolean getAutoStart() {
        return autoStart;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }
}
