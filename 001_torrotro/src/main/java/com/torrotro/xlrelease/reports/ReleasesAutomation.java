/*
 * Groups automation report data: a series of Point values for average automation percentage and a
 * ReleaseEfficiency summary, each replaced wholesale through its setter.
 */
package com.torrotro.xlrelease.reports;

import com.google.common.collect.Lists;
import com.torrotro.xlrelease.views.Point;

import java.util.List;

public class ReleasesAutomation {

    /**
     * Starts as an empty Guava list, so the getter returns an empty list rather than null before
     * any setter call; releaseEfficiency has no default and is null until set.
     */
    private List<Point> averageAutomationPercentage = Lists.newArrayList();
    private ReleaseEfficiency releaseEfficiency;

    public List<Point> getAverageAutomationPercentage() {
        return averageAutomationPercentage;
    }

    public void setAverageAutomationPercentage(List<Point> averageAutomationPercentage) {
        this.averageAutomationPercentage = averageAutomationPercentage;
    }

    public ReleaseEfficiency getReleaseEfficiency() {
        return releaseEfficiency;
    }

    public void setReleaseEfficiency(ReleaseEfficiency releaseEfficiency) {
        this.releaseEfficiency = releaseEfficiency;
    }
}
