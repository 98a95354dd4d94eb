/*
 * Writes a spreadsheet of phase durations: a header row with three columns, then one row per phase
 * in list order, with the duration spelled out in words by TopLongestReleaseExport.duration. The
 * sheet, the row counter and the width helper come from the base class Export.
 */
package com.torrotro.xlrelease.excel;

import com.torrotro.xlrelease.reports.PhaseDuration;

import java.util.List;

import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.xssf.usermodel.XSSFRow;

import static com.torrotro.xlrelease.excel.TopLongestReleaseExport.duration;

/**
 * The longest phases: one row each with its title, its release and its duration.
 */
public class TopLongestPhaseExport extends Export {
    private final List<PhaseDuration> phases;

    public TopLongestPhaseExport(List<PhaseDuration> phases) {
        this.phases = phases;
    }

    @Override
    protected void addHeaderRow() {
        // rowIndex is the next free row; the post-increment creates this row and moves the counter
        // past it, so the content rows come right after the header.
        XSSFRow row = sheet.createRow(rowIndex++);
        CellUtil.createCell(row, 0, "Phase");
        CellUtil.createCell(row, 1, "Release");
        CellUtil.createCell(row, 2, "Duration");
    }

    @Override
    protected void setColumnsWidth() {
        sheet.setColumnWidth(0, numberOfCharacter(30));
        sheet.setColumnWidth(1, numberOfCharacter(30));
        sheet.setColumnWidth(2, numberOfCharacter(40));
    }

    @Override
    protected void addContent() {
        for (PhaseDuration phase : phases) {
            XSSFRow row = sheet.createRow(rowIndex++);
            CellUtil.createCell(row, 0, phase.getPhaseTitle());
            CellUtil.createCell(row, 1, phase.getReleaseTitle());
            CellUtil.createCell(row, 2, duration(phase.getDuration()));
        }
    }
}
