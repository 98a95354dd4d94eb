/*
 * Serves JSON report data under /reports. Each GET endpoint first checks that the caller holds
 * VIEW_REPORTS, then turns the comma-separated tags query value into a list through splitTags. It
 * passes the time frame, the tags and the optional from/to dates to ReportServiceCache and returns
 * the result unchanged. Every endpoint except most-recent takes a timeFrame that falls back to
 * LAST_SIX_MONTHS when absent; most-recent takes a limit from the path instead and no time frame.
 * @Timed records each call's timing, and the two collaborators are set only in the constructor.
 */
package com.torrotro.xlrelease.api.internal;

import com.codahale.metrics.annotation.Timed;
import com.google.common.collect.Lists;
import com.torrotro.deployit.plumbing.DateParam;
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
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.service.ReportServiceCache;
import com.torrotro.xlrelease.views.Point;

import java.util.Date;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.collect.Lists.newArrayList;
import static com.torrotro.xlrelease.security.XLReleasePermissions.VIEW_REPORTS;

@Path("/reports")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Controller
public class ReportResource {
    /**
     * Its check is the first step of every endpoint, made before the report service is touched or
     * the tags are split.
     */
    private PermissionChecker permissions;
    /**
     * Source of all report data; every endpoint forwards to it with the tags already split into a
     * list.
     */
    private ReportServiceCache reportService;

    public enum ReportType {
        RELEASE_DURATION,
        RELEASE_AUTOMATION,
        TOP_PEOPLE_MOST_INVOLVED,
        TOP_LONGEST_TASK,
        TOP_LONGEST_PHASE,
        TOP_LONGEST_RELEASE,
        NUMBER_OF_RELEASE_BY_MONTH
    }

    @Autowired
    public ReportResource(PermissionChecker permissions, ReportServiceCache reportService) {
        this.permissions = permissions;
        this.reportService = reportService;
    }

    @GET
    @Timed
    @Path("releases/duration")
    public ReleasesDuration getReleaseDuration(
            @DefaultValue("LAST_SIX_MONTHS") @QueryParam("timeFrame") TimeFrame timeFrame,
            @QueryParam("tags") String tags,
            @DateParam @QueryParam("from") Date from,
            @DateParam @QueryParam("to") Date to) {
        permissions.check(VIEW_REPORTS);

        return reportService.getReleaseDuration(timeFrame, splitTags(tags), from, to);
    }

    @GET
    @Timed
    @Path("most-involved-people")
    public List<UserParticipation> getTopPeopleMostInvolved(
            @DefaultValue("LAST_SIX_MONTHS") @QueryParam("timeFrame") TimeFrame timeFrame,
            @QueryParam("tags") String tags,
            @DateParam @QueryParam("from") Date from,
            @DateParam @QueryParam("to") Date to) {
        permissions.check(VIEW_REPORTS);

        // The service's list is returned as is, so its ordering and its length are decided there,
        // not here.
        return reportService.getTopPeopleMostInvolved(timeFrame, splitTags(tags), from, to);
    }

    @GET
    @Timed
    @Path("longest-tasks")
    public List<TaskDuration> getTopLongestTasks(
            @DefaultValue("LAST_SIX_MONTHS") @QueryParam("timeFrame") TimeFrame timeFrame,
            @QueryParam("tags") String tags,
            @DateParam @QueryParam("from") Date from,
            @DateParam @QueryParam("to") Date to) {
        permissions.check(VIEW_REPORTS);

        return reportService.getTopLongestTasks(timeFrame, splitTags(tags), from, to);
    }

    @GET
    @Timed
    @Path("longest-task-types")
    public List<LongestTaskType> getTopLongestTaskTypes(
            @DefaultValue("LAST_SIX_MONTHS") @QueryParam("timeFrame") TimeFrame timeFrame,
            @QueryParam("tags") String tags,
            @DateParam @QueryParam("from") Date from,
            @DateParam @QueryParam("to") Date to) {
        permissions.check(VIEW_REPORTS);

        return reportService.getTopLongestTaskTypes(timeFrame, splitTags(tags), from, to);
    }

    @GET
    @Timed
    @Path("average-and-longest-task-duration")
    public AverageAndLongestTaskDuration getAverageAndLongestTaskDuration(
            @DefaultValue("LAST_SIX_MONTHS") @QueryParam("timeFrame") TimeFrame timeFrame,
            @QueryParam("tags") String tags,
            @DateParam @QueryParam("from") Date from,
            @DateParam @QueryParam("to") Date to) {
        permissions.check(VIEW_REPORTS);
        return reportService.getAverageAndLongestTaskDuration(timeFrame, splitTags(tags), from, to);
    }

    @GET
    @Timed
    @Path("release/completed")
    public CompletedReleases getCompletedReleases(@DefaultValue("LAST_SIX_MONTHS") @QueryParam("timeFrame") TimeFrame timeFrame,
                                                  @QueryParam("tags") String tags,
                                                  @DateParam @QueryParam("from") Date from,
                                                  @DateParam @QueryParam("to") Date to) {
        permissions.check(VIEW_REPORTS);
        return reportService.getCompletedReleases(timeFrame, splitTags(tags), from, to);
    }

    @GET
    @Timed
    @Path("release/average-and-longest-release-duration")
    public AverageAndLongestReleaseDuration getAverageAndLongestReleaseDuration(
            @DefaultValue("LAST_SIX_MONTHS") @QueryParam("timeFrame") TimeFrame timeFrame,
            @QueryParam("tags") String tags,
            @DateParam @QueryParam("from") Date from,
            @DateParam @QueryParam("to") Date to) {
        permissions.check(VIEW_REPORTS);
        return reportService.getAverageAndLongestReleaseDuration(timeFrame, splitTags(tags), from, to);
    }

    @GET
    @Timed
    @Path("releases/automation")
    public ReleasesAutomation getReleaseAutomation(
            @DefaultValue("LAST_SIX_MONTHS") @QueryParam("timeFrame") TimeFrame timeFrame,
            @QueryParam("tags") String tags,
            @DateParam @QueryParam("from") Date from,
            @DateParam @QueryParam("to") Date to) {
        permissions.check(VIEW_REPORTS);
        // The path is releases/automation but the call goes to getReleaseAutomationSeries, the
        // series method, so the response is whatever that series holds.
        return reportService.getReleaseAutomationSeries(timeFrame, splitTags(tags), from, to);
    }

    @GET
    @Timed
    @Path("longest-phases")
    public List<PhaseDuration> getTopLongestPhases(@DefaultValue("LAST_SIX_MONTHS") @QueryParam("timeFrame") TimeFrame timeFrame,
                                                   @QueryParam("tags") String tags,
                                                   @DateParam @QueryParam("from") Date from,
                                                   @DateParam @QueryParam("to") Date to) {
        permissions.check(VIEW_REPORTS);
        return reportService.getTopLongestPhases(timeFrame, splitTags(tags), from, to);
    }

    @GET
    @Timed
    @Path("releases/number-by-month")
    public List<Point> getNumberOfReleaseByMonth(@DefaultValue("LAST_SIX_MONTHS") @QueryParam("timeFrame") TimeFrame timeFrame,
                                                 @QueryParam("tags") String tags,
                                                 @DateParam @QueryParam("from") Date from,
                                                 @DateParam @QueryParam("to") Date to) {
        permissions.check(VIEW_REPORTS);
        return reportService.getNumberOfReleaseByMonth(timeFrame, splitTags(tags), from, to);
    }

    /**
     * limit comes from the path as an Integer and is passed second, after tags, to match
     * getMostRecentReleasesData's parameter order. For example,
     * /reports/releases/most-recent/5?tags=a,b forwards [a, b], 5 and the optional dates.
     */
    @GET
    @Timed
    @Path("releases/most-recent/{limit}")
    public List<ReleaseAutomationData> getMostRecentReleaseData(@PathParam("limit") Integer limit,
                                                 @QueryParam("tags") String tags,
                                                 @DateParam @QueryParam("from") Date from,
                                                 @DateParam @QueryParam("to") Date to) {
        permissions.check(VIEW_REPORTS);
        return reportService.getMostRecentReleasesData(splitTags(tags), limit, from, to);
    }

    /**
     * Splits on commas with no trimming, so "a, b" gives "a" and " b". A null input gives a new
     * empty list, while an empty string gives a one-element list holding "". Java's split drops
     * trailing empty pieces, so "a,b," gives two tags, but "a,,b" gives three with an empty middle
     * one.
     */
    static List<String> splitTags(@QueryParam("tags") String tagsInput) {
        if (tagsInput == null) {
            return newArrayList();
        }
        List<String> tags = Lists.newArrayList(tagsInput.split(","));
        // Caps the list at 100 entries: 100 comma-separated tags pass, while 101 make
        // checkArgument throw IllegalArgumentException before any report is read.
        checkArgument(tags.size() <= 100, "At most 100 tags are supported");
        return tags;
    }

}
