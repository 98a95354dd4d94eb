/*
 * Value object for one release in the automation report, set through its constructor. The
 * percentage is not stored but derived on each call from the two task counts.
 */
package com.torrotro.xlrelease.reports;

import java.util.Date;

/**
 * How automated an archived release was: its tasks, how many of them were automated, and that
 * share in percent.
 */
public class ReleaseAutomationData {

    private String releaseId;
    private String releaseTitle;
    private Date endDate;
    private long numberOfTasks;
    private long numberOfAutomatedTasks;

    public ReleaseAutomationData(String releaseId, String releaseTitle, Date endDate, long numberOfTasks, long numberOfAutomatedTasks) {
        this.releaseId = releaseId;
        this.releaseTitle = releaseTitle;
        this.endDate = endDate;
        this.numberOfTasks = numberOfTasks;
        this.numberOfAutomatedTasks = numberOfAutomatedTasks;
    }

    public String getReleaseId() {
        return releaseId;
    }

    public String getReleaseTitle() {
        return releaseTitle;
    }

    public Date getEndDate() {
        return endDate;
    }

    public long getNumberOfTasks() {
        return numberOfTasks;
    }

    public long getNumberOfAutomatedTasks() {
        return numberOfAutomatedTasks;
    }

    /** 0 for a release without tasks. */
    public double getAutomationPercentage() {
        // 100.0 makes the division floating point: 1 automated task of 3 gives 33.33…, not the 0
        // that long division would give, and 3 of 4 gives 75.0.
        return numberOfTasks == 0 ? 0 : 100.0 * numberOfAutomatedTasks / numberOfTasks;
    }
}
