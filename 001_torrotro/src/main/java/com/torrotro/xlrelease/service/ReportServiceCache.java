/*
 * Wraps every report of ReportService in Cache.get(key, Callable): on a miss the report is
 * computed and stored, and on a hit ReportService is not called. Keys are lists of the report name
 * and its filters, so equal names and equal filter values share an entry. Nothing expires here;
 * only clearCache empties the cache, for all reports at once.
 */
package com.torrotro.xlrelease.service;

import com.google.common.collect.Lists;
import com.torrotro.xlrelease.api.v1.forms.TimeFrame;
import com.torrotro.xlrelease.reports.AverageAndLongestReleaseDuration;
import com.torrotro.xlrelease.reports.AverageAndLongestTaskDuration;
import com.torrotro.xlrelease.reports.CompletedReleases;
import com.torrotro.xlrelease.reports.LongestTaskType;
import com.torrotro.xlrelease.reports.PhaseDuration;
import com.torrotro.xlrelease.reports.ReleaseAutomationData;
import com.torrotro.xlrelease.reports.ReleasesAutomation;
import com.torrotro.xlrelease.reports.ReleasesDuration;
import com.torrotro.xlrelease.reports.TaskDuration;
import com.torrotro.xlrelease.reports.UserParticipation;
import com.torrotro.xlrelease.views.Point;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.stereotype.Service;

/**
 * The reports of ReportService, each kept in the "reports" cache under its name and filters.
 */
@Service
public class ReportServiceCache {
    public static final String CACHE_NAME = "reports";

    private final ReportService reportService;
    private final Cache cache;

    @Autowired
    public ReportServiceCache(ReportService reportService, @Qualifier("reportsCacheManager") CacheManager cacheManager) {
        this.reportService = reportService;
        // Looked up once. The manager must define a cache named reports, because
        // CacheManager.getCache returns null otherwise.
        this.cache = cacheManager.getCache(CACHE_NAME);
    }

    private <T> T cached(String report, Callable<T> compute, Object... filters) {
        // The key is [report, [filters...]] and is compared by list equality. Example:
        // topLongestTasks with tags [a, b] and another call with [b, a] are separate entries,
        // because tag order is part of the key.
        return cache.get(Arrays.asList(report, Arrays.asList(filters)), compute);
    }

    private static Object[] filters(TimeFrame timeFrame, Iterable<String> tags, Date from, Date to) {
        // Tags are copied into a list so the key compares by content rather than by the Iterable's
        // identity. On a miss the same Iterable is passed on to ReportService, so it must be
        // iterable twice. Null tags fail here, in Lists.newArrayList.
        return new Object[]{timeFrame, Lists.newArrayList(tags), from, to};
    }

    public void clearCache() {
        cache.clear();
    }

    public ReleasesDuration getReleaseDuration(TimeFrame timeFrame, Iterable<String> tags, Date from, Date to) {
        // The name keeps reports with identical filters apart.
        return cached("releaseDuration", () -> reportService.getReleaseDuration(timeFrame, tags, from, to), filters(timeFrame, tags, from, to));
    }

    public CompletedReleases getCompletedReleases(TimeFrame timeFrame, Iterable<String> tags, Date from, Date to) {
        return cached("completedReleases", () -> reportService.getCompletedReleases(timeFrame, tags, from, to), filters(timeFrame, tags, from, to));
    }

    public AverageAndLongestReleaseDuration getAverageAndLongestReleaseDuration(TimeFrame timeFrame, Iterable<String> tags, Date from, Date to) {
        return cached("averageAndLongestReleaseDuration", () -> reportService.getAverageAndLongestReleaseDuration(timeFrame, tags, from, to), filters(timeFrame, tags, from, to));
    }

    public List<UserParticipation> getTopPeopleMostInvolved(TimeFrame timeFrame, Iterable<String> tags, Date from, Date to) {
        return cached("topPeopleMostInvolved", () -> reportService.getTopPeopleMostInvolved(timeFrame, tags, from, to), filters(timeFrame, tags, from, to));
    }

    public List<TaskDuration> getTopLongestTasks(TimeFrame timeFrame, Iterable<String> tags, Date from, Date to) {
        return cached("topLongestTasks", () -> reportService.getTopLongestTasks(timeFrame, tags, from, to), filters(timeFrame, tags, from, to));
    }

    public List<LongestTaskType> getTopLongestTaskTypes(TimeFrame timeFrame, Iterable<String> tags, Date from, Date to) {
        return cached("topLongestTaskTypes", () -> reportService.getTopLongestTaskTypes(timeFrame, tags, from, to), filters(timeFrame, tags, from, to));
    }

    public AverageAndLongestTaskDuration getAverageAndLongestTaskDuration(TimeFrame timeFrame, Iterable<String> tags, Date from, Date to) {
        return cached("averageAndLongestTaskDuration", () -> reportService.getAverageAndLongestTaskDuration(timeFrame, tags, from, to), filters(timeFrame, tags, from, to));
    }

    public ReleasesAutomation getReleaseAutomationSeries(TimeFrame timeFrame, Iterable<String> tags, Date from, Date to) {
        return cached("releaseAutomationSeries", () -> reportService.getReleaseAutomationSeries(timeFrame, tags, from, to), filters(timeFrame, tags, from, to));
    }

    public List<PhaseDuration> getTopLongestPhases(TimeFrame timeFrame, Iterable<String> tags, Date from, Date to) {
        return cached("topLongestPhases", () -> reportService.getTopLongestPhases(timeFrame, tags, from, to), filters(timeFrame, tags, from, to));
    }

    public List<Point> getNumberOfReleaseByMonth(TimeFrame timeFrame, Iterable<String> tags, Date from, Date to) {
        return cached("numberOfReleaseByMonth", () -> reportService.getNumberOfReleaseByMonth(timeFrame, tags, from, to), filters(timeFrame, tags, from, to));
    }

    /**
     * The automation data of the limit releases that ended last within from and to.
     */
    public List<ReleaseAutomationData> getMostRecentReleasesData(Iterable<String> tags, Integer limit, Date from, Date to) {
        // Keyed by tags, limit, from and to, with no time frame, since the report is always
        // computed with TimeFrame.RANGE. A different limit is a separate entry.
        return cached("mostRecentReleasesData", () -> reportService.getReleaseAutomation(TimeFrame.RANGE, tags, from, to, limit), Lists.newArrayList(tags), limit, from, to);
    }
}
