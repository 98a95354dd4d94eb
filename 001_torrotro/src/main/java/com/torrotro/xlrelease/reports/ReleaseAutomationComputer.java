/*
 * Builds the automation report from per-release data and a precomputed efficiency, which is passed
 * through unchanged.
 */
package com.torrotro.xlrelease.reports;

import com.torrotro.xlrelease.views.Point;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.joda.time.DateTime;

/**
 * The automation report: the releases' automation percentages averaged per month of their end
 * (a point at the start of each month that has releases, in order), with the efficiency totals.
 */
public class ReleaseAutomationComputer {

    private final List<ReleaseAutomationData> releaseAutomationData;
    private final ReleaseEfficiency releaseEfficiency;

    public ReleaseAutomationComputer(List<ReleaseAutomationData> releaseAutomationData, ReleaseEfficiency releaseEfficiency) {
        this.releaseAutomationData = releaseAutomationData;
        this.releaseEfficiency = releaseEfficiency;
    }

    public ReleasesAutomation get() {
        // Each end date is cut back to midnight on the first of its month in the JVM's default
        // time zone, and a TreeMap keeps these keys in ascending order. Releases ending on 3 and
        // 28 March with 40% and 60% give one point at 1 March 00:00 worth 50.0. Months with no
        // releases get no point, and an empty input gives an empty list.
        Map<Long, Double> averages = releaseAutomationData.stream().collect(Collectors.groupingBy(
                data -> new DateTime(data.getEndDate()).withDayOfMonth(1).withTimeAtStartOfDay().getMillis(), TreeMap::new,
                Collectors.averagingDouble(ReleaseAutomationData::getAutomationPercentage)));
        ReleasesAutomation automation = new ReleasesAutomation();
        automation.setAverageAutomationPercentage(averages.entrySet().stream().map(e -> new Point(e.getKey(), e.getValue())).collect(Collectors.toList()));
        automation.setReleaseEfficiency(releaseEfficiency);
        return automation;
    }
}
