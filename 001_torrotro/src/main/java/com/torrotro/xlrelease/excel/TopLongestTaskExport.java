/*
 * Writes a five-column spreadsheet of task durations: the header first, then one row per task in
 * list order with its title, type, owner, release and duration. The duration is turned into words
 * by the shared helper. Every row advances the inherited rowIndex, so the content lands directly
 * below the header.
 */
package com.torrotro.xlrelease.excel;

import com.torrotro.xlrelease.reports.TaskDuration;

import java.util.List;

import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.xssf.usermodel.XSSFRow;

import static com.torrotro.xlrelease.excel.TopLongestReleaseExport.duration;

/**
 * The longest tasks: one row each with its title, type, owner, release and duration.
 */
public class TopLongestTaskExport extends Export {
    private final List<TaskDuration> tasks;

    public TopLongestTaskExport(List<TaskDuration> tasks) {
        this.tasks = tasks;
    }

    @Override
    protected void addHeaderRow() {
        XSSFRow row = sheet.createRow(rowIndex++);
        CellUtil.createCell(row, 0, "Task");
        CellUtil.createCell(row, 1, "Type");
        CellUtil.createCell(row, 2, "Owner");
        CellUtil.createCell(row, 3, "Release");
        CellUtil.createCell(row, 4, "Duration");
    }

    @Override
    protected void setColumnsWidth() {
        // These column indexes must line up with those in addHeaderRow and addContent; adding a
        // column means changing all three methods.
        sheet.setColumnWidth(0, numberOfCharacter(30));
        sheet.setColumnWidth(1, numberOfCharacter(25));
        sheet.setColumnWidth(2, numberOfCharacter(15));
        sheet.setColumnWidth(3, numberOfCharacter(30));
        sheet.setColumnWidth(4, numberOfCharacter(40));
    }

    @Override
    protected void addContent() {
        for (TaskDuration task : tasks) {
            XSSFRow row = sheet.createRow(rowIndex++);
            CellUtil.createCell(row, 0, task.getTaskTitle());
            CellUtil.createCell(row, 1, task.getTaskType());
            CellUtil.createCell(row, 2, task.getOwner());
            CellUtil.createCell(row, 3, task.getReleaseTitle());
            CellUtil.createCell(row, 4, duration(task.getDuration()));
        }
    }
}
