/*
 * Ranks the longest phases of the filtered archived releases. The query joins the phases to their
 * releases so that the shared where() filter on R applies, then sorts by phase duration and caps
 * the result at the top-report size.
 */
package com.torrotro.xlrelease.db;

import com.google.common.collect.Lists;
import com.torrotro.xlrelease.api.v1.forms.TimeFrame;
import com.torrotro.xlrelease.reports.PhaseDuration;
import com.torrotro.xlrelease.service.ReportService;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

import static com.torrotro.xlrelease.db.ArchivedReleasesReports.where;

/**
 * Reports on the phases of the archived releases that the reports' filter takes.
 */
@Repository
public class ArchivedPhasesReports {
    private final JdbcTemplate jdbcTemplate;

    @Autowired
    public ArchivedPhasesReports(@Qualifier("reportingJdbcTemplate") JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public List<PhaseDuration> getTopLongestPhases(TimeFrame timeFrame, Iterable<String> tags, Date from, Date to) {
        List<Object> args = Lists.newArrayList();
        // The placeholders must match args in order. where() appends its values first, the extra
        // conditions add none, and LIMIT comes last.
        String sql = "SELECT P.ID, P.TITLE, R.TITLE, P.DURATION FROM XLR_ARCHIVED_PHASES P JOIN XLR_ARCHIVED_RELEASES R ON P.RELEASE_ID = R.ID"
                + where(args, timeFrame, tags, from, to) + " AND P.DURATION IS NOT NULL ORDER BY P.DURATION DESC LIMIT ?";
        // Added after where() has filled args, because LIMIT is the last placeholder in the SQL.
        args.add(ReportService.TOP_REPORT_SIZE);
        // Rows whose duration is null are left out in the SQL. Without that, getLong would turn
        // them into 0.
        return jdbcTemplate.query(sql, (rs, i) -> new PhaseDuration(rs.getString(1), rs.getString(2), rs.getString(3), rs.getLong(4)), args.toArray());
    }
}
