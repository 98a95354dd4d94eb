/*
 * Reports on archived releases. Every query uses the filter from where(), which appends its values
 * to a shared args list in the same order as its placeholders, so anything added later must sit
 * after it in the SQL. The monthly series group by the calendar month of the end date. Top lists
 * are capped at ReportService.TOP_REPORT_SIZE. ArchivedPhasesReports and ArchivedTasksReports
 * reuse where() too.
 */
package com.torrotro.xlrelease.db;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.torrotro.xlrelease.api.v1.forms.TimeFrame;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.reports.AverageAndLongestReleaseDuration;
import com.torrotro.xlrelease.reports.CompletedReleases;
import com.torrotro.xlrelease.reports.ReleaseAutomationData;
import com.torrotro.xlrelease.reports.ReleaseDuration;
import com.torrotro.xlrelease.service.ReportService;
import com.torrotro.xlrelease.views.Point;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Reports on the archived releases (alias R) that completed within the time frame and carry every
 * given tag. Durations are in milliseconds; series have one point per month of the releases' end,
 * at the start of that month.
 */
@Repository
public class ArchivedReleasesReports {
    /**
     * Used in both SELECT and GROUP BY, so the two stay textually identical. ORDER BY 1, 2 then
     * sorts by year, then month.
     */
    private static final String MONTH = "EXTRACT(YEAR FROM R.END_DATE), EXTRACT(MONTH FROM R.END_DATE)";

    private final JdbcTemplate jdbcTemplate;

    @Autowired
    public ArchivedReleasesReports(@Qualifier("reportingJdbcTemplate") JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * The WHERE clause of the reports' filter on R, its values appended to args.
     */
    static String where(List<Object> args, TimeFrame timeFrame, Iterable<String> tags, Date from, Date to) {
        // Duplicate tags are removed but order is kept, so the count compared below is the number
        // of distinct tags. For tags [a, a, b], that gives two placeholders and a required count
        // of 2.
        Set<String> tagSet = Sets.newLinkedHashSet(tags);
        // These three values bind to the three placeholders of the clause below, in this order.
        args.add(ReleaseStatus.COMPLETED.name());
        args.add(new Timestamp(timeFrame.getStartDate(from)));
        args.add(new Timestamp(timeFrame.getEndDate(to)));
        String where = " WHERE R.STATUS = ? AND R.END_DATE >= ? AND R.END_DATE <= ?";
        // With no tags, no tag condition is added and every completed release in the frame
        // matches.
        if (!tagSet.isEmpty()) {
            where += " AND (SELECT COUNT(DISTINCT T.TAG) FROM XLR_ARCHIVED_RELEASE_TAGS T WHERE T.RELEASE_ID = R.ID AND T.TAG IN ("
                    + String.join(", ", Collections.nCopies(tagSet.size(), "?")) + ")) = ?";
            args.addAll(tagSet);
            args.add(tagSet.size());
        }
        return where;
    }

    /**
     * value is an aggregate SQL expression inserted as text. Each row becomes a Point at midnight
     * on the 1st of its month, in the JVM's default time zone, holding the aggregate as a double.
     * Months with no releases produce no point.
     */
    private List<Point> monthly(String value, TimeFrame timeFrame, Iterable<String> tags, Date from, Date to) {
        List<Object> args = Lists.newArrayList();
        String sql = "SELECT " + MONTH + ", " + value + " FROM XLR_ARCHIVED_RELEASES R" + where(args, timeFrame, tags, from, to) + " GROUP BY " + MONTH + " ORDER BY 1, 2";
        return jdbcTemplate.query(sql, (rs, i) -> new Point(new DateTime(rs.getInt(1), rs.getInt(2), 1, 0, 0).getMillis(), rs.getDouble(3)), args.toArray());
    }

    public List<Point> getReleaseDuration(TimeFrame timeFrame, Iterable<String> tags, Date from, Date to) {
        return monthly("AVG(R.DURATION)", timeFrame, tags, from, to);
    }

    public List<Point> getNumberOfReleaseByMonth(TimeFrame timeFrame, Iterable<String> tags, Date from, Date to) {
        return monthly("COUNT(*)", timeFrame, tags, from, to);
    }

    public List<ReleaseDuration> getLongestReleases(TimeFrame timeFrame, Iterable<String> tags, Date from, Date to) {
        List<Object> args = Lists.newArrayList();
        String sql = "SELECT R.ID, R.TITLE, R.DURATION FROM XLR_ARCHIVED_RELEASES R" + where(args, timeFrame, tags, from, to) + " ORDER BY R.DURATION DESC LIMIT ?";
        args.add(ReportService.TOP_REPORT_SIZE);
        return jdbcTemplate.query(sql, (rs, i) -> new ReleaseDuration(rs.getString(1), rs.getString(2), rs.getLong(3)), args.toArray());
    }

    /**
     * COUNT(R.ORIGIN_TEMPLATE_ID) counts only releases whose template id is not null.
     */
    public CompletedReleases getCompletedReleases(TimeFrame timeFrame, Iterable<String> tags, Date from, Date to) {
        List<Object> args = Lists.newArrayList();
        String sql = "SELECT COUNT(*), COUNT(R.ORIGIN_TEMPLATE_ID) FROM XLR_ARCHIVED_RELEASES R" + where(args, timeFrame, tags, from, to);
        return jdbcTemplate.queryForObject(sql, (rs, i) -> new CompletedReleases(rs.getLong(1), rs.getLong(2)), args.toArray());
    }

    /**
     * With no matching rows both aggregates are NULL, and getLong returns 0 for them. The average
     * is cut to whole milliseconds.
     */
    public AverageAndLongestReleaseDuration getAverageAndLongestReleaseDuration(TimeFrame timeFrame, Iterable<String> tags, Date from, Date to) {
        List<Object> args = Lists.newArrayList();
        String sql = "SELECT AVG(R.DURATION), MAX(R.DURATION) FROM XLR_ARCHIVED_RELEASES R" + where(args, timeFrame, tags, from, to);
        return jdbcTemplate.queryForObject(sql, (rs, i) -> new AverageAndLongestReleaseDuration(rs.getLong(1), rs.getLong(2)), args.toArray());
    }

    /**
     * Each release's tasks and automated tasks, in the order the releases ended; with
     * numberOfLastPeriods, only that many of the releases that ended last.
     */
    public List<ReleaseAutomationData> getReleaseAutomation(TimeFrame timeFrame, Iterable<String> tags, Date from, Date to, Integer numberOfLastPeriods) {
        // The LEFT JOIN keeps releases with no tasks, giving them 0 tasks. CASE yields NULL for
        // tasks that are not automated, so COUNT includes only automated ones.
        List<Object> args = Lists.newArrayList();
        String sql = "SELECT R.ID, R.TITLE, R.END_DATE, COUNT(K.ID), COUNT(CASE WHEN K.AUTOMATED THEN 1 END) FROM XLR_ARCHIVED_RELEASES R"
                + " LEFT JOIN XLR_ARCHIVED_TASKS K ON K.RELEASE_ID = R.ID" + where(args, timeFrame, tags, from, to)
                + " GROUP BY R.ID, R.TITLE, R.END_DATE ORDER BY R.END_DATE DESC";
        // Sorting newest first before LIMIT keeps the latest releases. With 5 matches and a limit
        // of 3, it fetches the 3 newest.
        if (numberOfLastPeriods != null) {
            sql += " LIMIT ?";
            args.add(numberOfLastPeriods);
        }
        List<ReleaseAutomationData> data = jdbcTemplate.query(sql, (rs, i) -> new ReleaseAutomationData(rs.getString(1), rs.getString(2),
                rs.getTimestamp(3), rs.getLong(4), rs.getLong(5)), args.toArray());
        // Puts the rows back into oldest-to-newest order for display.
        Collections.reverse(data);
        return data;
    }
}
