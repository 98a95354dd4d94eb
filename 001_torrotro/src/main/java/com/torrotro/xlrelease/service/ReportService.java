/*
 * Serves report data on archived releases, phases and tasks. Each request's time frame, tags and
 * from/to dates are forwarded to one of three report stores. Most methods return the store's
 * result unchanged. getReleaseDuration merges two release queries into one ReleasesDuration, and
 * getReleaseAutomationSeries combines task efficiency with release automation data through
 * ReleaseAutomationComputer. The class holds no state besides the three stores, so its methods can
 * be called in any order.
 */
package com.torrotro.xlrelease.service;

import com.codahale.metrics.annotation.Timed;
import com.torrotro.xlrelease.api.v1.forms.TimeFrame;
import com.torrotro.xlrelease.db.ArchivedPhasesReports;
import com.torrotro.xlrelease.db.ArchivedReleasesReports;
import com.torrotro.xlrelease.db.ArchivedTasksReports;
import com.torrotro.xlrelease.reports.AverageAndLongestReleaseDuration;
import com.torrotro.xlrelease.reports.AverageAndLongestTaskDuration;
import com.torrotro.xlrelease.reports.CompletedReleases;
import com.torrotro.xlrelease.reports.LongestTaskType;
import com.torrotro.xlrelease.reports.PhaseDuration;
import com.torrotro.xlrelease.reports.ReleaseAutomationComputer;
import com.torrotro.xlrelease.reports.ReleaseAutomationData;
import com.torrotro.xlrelease.reports.ReleaseDuration;
import com.torrotro.xlrelease.reports.ReleaseEfficiency;
import com.torrotro.xlrelease.reports.ReleasesAutomation;
import com.torrotro.xlrelease.reports.ReleasesDuration;
import com.torrotro.xlrelease.reports.TaskDuration;
import com.torrotro.xlrelease.reports.UserParticipation;
import com.torrotro.xlrelease.views.Point;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ReportService {
    public static final int TOP_REPORT_SIZE = 100;
    private final ArchivedReleasesReports archivedReleasesReports;
    private final ArchivedPhasesReports archivedPhasesReports;
    private final ArchivedTasksReports archivedTasksReports;

    @Autowired
    public ReportService(ArchivedReleasesReports archivedReleasesReports, ArchivedPhasesReports archivedPhasesReports, ArchivedTasksReports archivedTasksReports) {
        this.archivedReleasesReports = archivedReleasesReports;
        this.archivedPhasesReports = archivedPhasesReports;
        this.archivedTasksReports = archivedTasksReports;
    }

    @Timed
    public ReleasesDuration getReleaseDuration(final TimeFrame timeFrame , Iterable<String> tags, final Date from, final Date to) {
        final List<Point> releaseDuration = archivedReleasesReports.getReleaseDuration(timeFrame, tags, from, to);
        final List<ReleaseDuration> topLongestReleases = archivedReleasesReports.getLongestReleases(timeFrame, tags, from, to);
        return new ReleasesDuration(releaseDuration, topLongestReleases);
    }

    @Timed
    public CompletedReleases getCompletedReleases(final TimeFrame timeFrame, Iterable<String> tags, final Date from, final Date to) {
        return archivedReleasesReports.getCompletedReleases(timeFrame, tags,  from, to);
    }

    @Timed
    public AverageAndLongestReleaseDuration getAverageAndLongestReleaseDuration(final TimeFrame timeFrame, Iterable<String> tags, final Date from, final Date to) {
        return archivedReleasesReports.getAverageAndLongestReleaseDuration(timeFrame, tags, from, to);
    }

    @Timed
    public List<UserParticipation> getTopPeopleMostInvolved(final TimeFrame timeFrame, Iterable<String> tags, final Date from, final Date to) {
        return archivedTasksReports.getTopPeopleInvolved(timeFrame, tags, from, to);
    }

    @Timed
    public List<TaskDuration> getTopLongestTasks(final TimeFrame timeFrame, Iterable<String> tags, final Date from, final Date to) {
        return archivedTasksReports.getTopLongestTasks(timeFrame, tags, from, to);
    }

    @Timed
    public List<LongestTaskType> getTopLongestTaskTypes(final TimeFrame timeFrame, Iterable<String> tags, final Date from, final Date to) {
        return archivedTasksReports.getTopLongestTaskTypes(timeFrame, tags, from, to);
    }

    @Timed
    public AverageAndLongestTaskDuration getAverageAndLongestTaskDuration(TimeFrame timeFrame, Iterable<String> tags, final Date from, final Date to) {
        return archivedTasksReports.getAverageAndLongestTaskDuration(timeFrame, tags, from, to);
    }

    @Timed
    public ReleasesAutomation getReleaseAutomationSeries(final TimeFrame timeFrame, Iterable<String> tags, final Date from, final Date to) {
        // Takes release efficiency from the task store and automation data from the release store,
        // passing numberOfLastPeriods as null. ReleaseAutomationComputer then combines the two,
        // both queried with identical filters.
        final ReleaseEfficiency releaseEfficiency = archivedTasksReports.getReleaseEfficiency(timeFrame, tags, from, to);
        final List<ReleaseAutomationData> releaseAutomationData = getReleaseAutomation(timeFrame, tags, from, to, null);
        return new ReleaseAutomationComputer(releaseAutomationData, releaseEfficiency).get();
    }

    @Timed
    public List<PhaseDuration> getTopLongestPhases(final TimeFrame timeFrame, Iterable<String> tags, final Date from, final Date to) {
        // The only report here served from the phase store.
        return archivedPhasesReports.getTopLongestPhases(timeFrame, tags, from, to);
    }

    @Timed
    public List<Point> getNumberOfReleaseByMonth(final TimeFrame timeFrame, Iterable<String> tags, final Date from, final Date to) {
        // Served by the release store, like the duration and completed-release reports.
        return archivedReleasesReports.getNumberOfReleaseByMonth(timeFrame, tags, from, to);
    }


    @Timed
    public List<ReleaseAutomationData> getReleaseAutomation(final TimeFrame timeFrame, Iterable<String> tags, final Date from, final Date to, final Integer numberOfLastPeriods) {
        return archivedReleasesReports.getReleaseAutomation(timeFrame, tags,  from, to, numberOfLastPeriods);
    }

}
