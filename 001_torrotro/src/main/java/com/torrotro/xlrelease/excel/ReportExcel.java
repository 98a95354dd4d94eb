/*
 * Produces an Excel workbook for one of four report types. getWorkBook dispatches on the report
 * type; the matching private method fetches its rows from ReportServiceCache using the same time
 * frame, tags and from/to dates, and a dedicated export object turns that list into the workbook.
 */
package com.torrotro.xlrelease.excel;

import com.torrotro.xlrelease.api.internal.ReportResource;
import com.torrotro.xlrelease.api.v1.forms.TimeFrame;
import com.torrotro.xlrelease.reports.PhaseDuration;
import com.torrotro.xlrelease.reports.ReleaseDuration;
import com.torrotro.xlrelease.reports.TaskDuration;
import com.torrotro.xlrelease.reports.UserParticipation;
import com.torrotro.xlrelease.service.ReportServiceCache;

import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ReportExcel {
    /**
     * Sole source of report data, injected through the constructor.
     */
    private ReportServiceCache reportService;

    @Autowired
    public ReportExcel(ReportServiceCache reportService) {
        this.reportService = reportService;
    }

    /**
     * Each supported report type maps to exactly one export; any other type throws
     * IllegalArgumentException naming it, and a null report throws NullPointerException when the
     * switch evaluates it.
     */
    public Workbook getWorkBook(ReportResource.ReportType report, TimeFrame timeFrame, List<String> tags, Date from, Date to) {
        switch (report) {
            case TOP_LONGEST_RELEASE:
                return exportTopLongestRelease(timeFrame, tags, from, to);
            case TOP_LONGEST_PHASE:
                return exportTopLongestPhase(timeFrame, tags, from, to);
            case TOP_LONGEST_TASK:
                return exportTopLongestTask(timeFrame, tags, from, to);
            case TOP_PEOPLE_MOST_INVOLVED:
                return exportTopPeopleMostInvolved(timeFrame, tags, from, to);
            default:
                throw new IllegalArgumentException("Can't generate excel for report " + report.name());
        }
    }

    private Workbook exportTopLongestRelease(TimeFrame timeFrame, List<String> tags, Date from, Date to) {
        // Only the longest-release list is taken from the release duration result, whereas the
        // other report methods receive their lists directly.
        List<ReleaseDuration> topLongestReleases = reportService.getReleaseDuration(timeFrame, tags, from, to).getLongestReleases();
        return new TopLongestReleaseExport(topLongestReleases).getWorkBook();
    }

    private Workbook exportTopLongestPhase(TimeFrame timeFrame, List<String> tags, Date from, Date to) {
        List<PhaseDuration> topLongestPhases = reportService.getTopLongestPhases(timeFrame, tags, from, to);
        return new TopLongestPhaseExport(topLongestPhases).getWorkBook();
    }

    private Workbook exportTopLongestTask(TimeFrame timeFrame, List<String> tags, Date from, Date to) {
        List<TaskDuration> topLongestTasks = reportService.getTopLongestTasks(timeFrame, tags, from, to);
        return new TopLongestTaskExport(topLongestTasks).getWorkBook();
    }

    private Workbook exportTopPeopleMostInvolved(TimeFrame timeFrame, List<String> tags, Date from, Date to) {
        List<UserParticipation> topPeopleMostInvolved = reportService.getTopPeopleMostInvolved(timeFrame, tags, from, to);
        // Each export object is built for a single call and only its workbook is returned.
        return new TopPeopleMostInvolvedExport(topPeopleMostInvolved).getWorkBook();
    }
}
