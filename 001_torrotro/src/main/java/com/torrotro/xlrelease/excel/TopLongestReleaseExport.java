/*
 * Writes a two-column spreadsheet of release durations and provides the shared duration formatter
 * that the phase, task and people exports import statically.
 */
package com.torrotro.xlrelease.excel;

import com.torrotro.xlrelease.reports.ReleaseDuration;

import java.util.List;

import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.PeriodFormat;

/**
 * The longest releases: one row each with its title and duration.
 */
public class TopLongestReleaseExport extends Export {
    private final List<ReleaseDuration> releases;

    public TopLongestReleaseExport(List<ReleaseDuration> releases) {
        this.releases = releases;
    }

    /** A duration in milliseconds as words, for example "1 day, 2 hours and 5 minutes". */
    static String duration(long millis) {
        // dayTime splits the milliseconds into days, hours, minutes, seconds and millis, with no
        // weeks or months, and withMillis(0) drops the leftover millis before printing. For
        // example, 93,905,123 ms gives 1 day, 2 hours, 5 minutes and 5 seconds, and the 123 ms are
        // lost.
        return PeriodFormat.getDefault().print(new Period(millis, PeriodType.dayTime()).withMillis(0));
    }

    @Override
    protected void addHeaderRow() {
        XSSFRow row = sheet.createRow(rowIndex++);
        CellUtil.createCell(row, 0, "Release");
        CellUtil.createCell(row, 1, "Duration");
    }

    @Override
    protected void setColumnsWidth() {
        sheet.setColumnWidth(0, numberOfCharacter(40));
        sheet.setColumnWidth(1, numberOfCharacter(40));
    }

    @Override
    protected void addContent() {
        for (ReleaseDuration release : releases) {
            XSSFRow row = sheet.createRow(rowIndex++);
            CellUtil.createCell(row, 0, release.getReleaseTitle());
            CellUtil.createCell(row, 1, duration(release.getDuration()));
        }
    }
}
