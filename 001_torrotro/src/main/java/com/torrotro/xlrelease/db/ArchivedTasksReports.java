/*
 * Reports on the tasks of archived releases. Each query joins tasks to their releases through FROM
 * so that where() can filter on R. Extra task conditions are added after it, and LIMIT's value is
 * appended to args last. The summary queries return a single row even when nothing matches, so
 * their aggregates read as 0.
 */
package com.torrotro.xlrelease.db;

import com.google.common.collect.Lists;
import com.torrotro.xlrelease.api.v1.forms.TimeFrame;
import com.torrotro.xlrelease.reports.AverageAndLongestTaskDuration;
import com.torrotro.xlrelease.reports.LongestTaskType;
import com.torrotro.xlrelease.reports.ReleaseEfficiency;
import com.torrotro.xlrelease.reports.TaskDuration;
import com.torrotro.xlrelease.reports.UserParticipation;
import com.torrotro.xlrelease.service.ReportService;
import com.torrotro.xlrelease.service.UserInfoResolver;
import com.torrotro.xlrelease.views.UserView;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

import static com.torrotro.xlrelease.db.ArchivedReleasesReports.where;

/**
 * Reports on the tasks (K) of the archived releases that the reports' filter takes; durations in
 * milliseconds.
 */
@Repository
public class ArchivedTasksReports {
    /**
     * The join is what lets where(), which refers only to R, filter tasks by their release's
     * status, end date and tags.
     */
    private static final String FROM = " FROM XLR_ARCHIVED_TASKS K JOIN XLR_ARCHIVED_RELEASES R ON K.RELEASE_ID = R.ID";

    private final JdbcTemplate jdbcTemplate;
    private final UserInfoResolver userInfoResolver;

    @Autowired
    public ArchivedTasksReports(@Qualifier("reportingJdbcTemplate") JdbcTemplate jdbcTemplate, UserInfoResolver userInfoResolver) {
        this.jdbcTemplate = jdbcTemplate;
        this.userInfoResolver = userInfoResolver;
    }

    /**
     * The owners of manual tasks, those with the most tasks first (then the most time).
     */
    public List<UserParticipation> getTopPeopleInvolved(TimeFrame timeFrame, Iterable<String> tags, Date from, Date to) {
        List<Object> args = Lists.newArrayList();
        String sql = "SELECT K.OWNER, COALESCE(SUM(K.DURATION), 0), COUNT(*)" + FROM + where(args, timeFrame, tags, from, to)
                + " AND K.OWNER IS NOT NULL AND NOT K.AUTOMATED GROUP BY K.OWNER ORDER BY 3 DESC, 2 DESC LIMIT ?";
        args.add(ReportService.TOP_REPORT_SIZE);
        return jdbcTemplate.query(sql, (rs, i) -> new UserParticipation(new UserView(rs.getString(1), userInfoResolver.getFullNameOf(rs.getString(1))),
                rs.getLong(2), rs.getInt(3)), args.toArray());
    }

    public List<TaskDuration> getTopLongestTasks(TimeFrame timeFrame, Iterable<String> tags, Date from, Date to) {
        List<Object> args = Lists.newArrayList();
        String sql = "SELECT K.ID, K.TITLE, K.TYPE, K.OWNER, R.TITLE, K.DURATION" + FROM + where(args, timeFrame, tags, from, to)
                + " AND K.DURATION IS NOT NULL ORDER BY K.DURATION DESC LIMIT ?";
        args.add(ReportService.TOP_REPORT_SIZE);
        return jdbcTemplate.query(sql, (rs, i) -> new TaskDuration(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5),
                rs.getLong(6)), args.toArray());
    }

    /**
     * Task types by their average duration, longest first, with the number of releases that hold
     * them.
     */
    public List<LongestTaskType> getTopLongestTaskTypes(TimeFrame timeFrame, Iterable<String> tags, Date from, Date to) {
        List<Object> args = Lists.newArrayList();
        // Tasks with no duration are excluded, so the average covers only measured tasks. The
        // number of releases counts each release once, however many tasks of that type it has.
        String sql = "SELECT K.TYPE, AVG(K.DURATION), COUNT(DISTINCT K.RELEASE_ID)" + FROM + where(args, timeFrame, tags, from, to)
                + " AND K.DURATION IS NOT NULL GROUP BY K.TYPE ORDER BY 2 DESC LIMIT ?";
        args.add(ReportService.TOP_REPORT_SIZE);
        return jdbcTemplate.query(sql, (rs, i) -> new LongestTaskType(rs.getString(1), rs.getLong(2), rs.getLong(3)), args.toArray());
    }

    public AverageAndLongestTaskDuration getAverageAndLongestTaskDuration(TimeFrame timeFrame, Iterable<String> tags, Date from, Date to) {
        List<Object> args = Lists.newArrayList();
        // With no matching tasks, AVG and MAX are NULL and are read as 0.
        String sql = "SELECT AVG(K.DURATION), MAX(K.DURATION)" + FROM + where(args, timeFrame, tags, from, to);
        return jdbcTemplate.queryForObject(sql, (rs, i) -> new AverageAndLongestTaskDuration(rs.getLong(1), rs.getLong(2)), args.toArray());
    }

    /**
     * The tasks and the time spent on them, in all and split into automated and manual ones.
     */
    public ReleaseEfficiency getReleaseEfficiency(TimeFrame timeFrame, Iterable<String> tags, Date from, Date to) {
        List<Object> args = Lists.newArrayList();
        // Manual figures are totals minus automated ones. A task whose AUTOMATED value is not
        // true, including NULL, counts as manual. Tasks without a duration count toward the totals
        // but add no time. For example, 10 tasks with 4 automated, 600000 ms in all and 200000 ms
        // automated give 6 manual tasks and 400000 ms of manual time.
        String sql = "SELECT COUNT(*), COUNT(CASE WHEN K.AUTOMATED THEN 1 END), COALESCE(SUM(K.DURATION), 0),"
                + " COALESCE(SUM(CASE WHEN K.AUTOMATED THEN K.DURATION END), 0)" + FROM + where(args, timeFrame, tags, from, to);
        return jdbcTemplate.queryForObject(sql, (rs, i) -> {
            ReleaseEfficiency efficiency = new ReleaseEfficiency();
            efficiency.setTotalTasks(rs.getLong(1));
            efficiency.setTotalAutomatedTasks(rs.getLong(2));
            efficiency.setTotalManualTasks(rs.getLong(1) - rs.getLong(2));
            efficiency.setTotalTimeSpent(rs.getLong(3));
            efficiency.setTotalAutomatedTimeSpent(rs.getLong(4));
            efficiency.setTotalManualTimeSpent(rs.getLong(3) - rs.getLong(4));
            return efficiency;
        }, args.toArray());
    }
}
