/*
 * Writes a spreadsheet of user participation with four columns: the username and full name taken
 * from each entry's user, the number of tasks handled, and the time spent, spelled out in words by
 * the shared duration helper. One row per entry follows the header, in list order.
 */
package com.torrotro.xlrelease.excel;

import com.torrotro.xlrelease.reports.UserParticipation;

import java.util.List;

import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.xssf.usermodel.XSSFRow;

import static com.torrotro.xlrelease.excel.TopLongestReleaseExport.duration;

/**
 * The people most involved: one row each with the user, the tasks handled and the time spent.
 */
public class TopPeopleMostInvolvedExport extends Export {
    private final List<UserParticipation> people;

    public TopPeopleMostInvolvedExport(List<UserParticipation> people) {
        this.people = people;
    }

    @Override
    protected void addHeaderRow() {
        XSSFRow row = sheet.createRow(rowIndex++);
        CellUtil.createCell(row, 0, "User");
        CellUtil.createCell(row, 1, "Full name");
        CellUtil.createCell(row, 2, "Tasks handled");
        CellUtil.createCell(row, 3, "Time spent");
    }

    @Override
    protected void setColumnsWidth() {
        sheet.setColumnWidth(0, numberOfCharacter(20));
        sheet.setColumnWidth(1, numberOfCharacter(30));
        sheet.setColumnWidth(2, numberOfCharacter(15));
        sheet.setColumnWidth(3, numberOfCharacter(40));
    }

    @Override
    protected void addContent() {
        for (UserParticipation participation : people) {
            XSSFRow row = sheet.createRow(rowIndex++);
            CellUtil.createCell(row, 0, participation.getUser().getUsername());
            CellUtil.createCell(row, 1, participation.getUser().getFullName());
            // Unlike the other cells, this one is set directly on a new cell rather than through
            // CellUtil's text form, so the count keeps its own value type in the sheet.
            row.createCell(2).setCellValue(participation.getTasksHandled());
            CellUtil.createCell(row, 3, duration(participation.getTimeSpent()));
        }
    }
}
