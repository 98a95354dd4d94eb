/*
 * Builds an Excel sheet for one release: a bold release row, then for each phase a colored phase
 * row followed by one row per task, with planned dates, duration, assignee, team, flag comment,
 * delay and failure data in fixed columns. addContent turns the release into a planner tree, plans
 * it from the current time and walks it in order. Each row helper fills cells through getStyle,
 * which reads the isReleaseRow and isPhaseRow flags and the current phaseStyle, so those must be
 * set before a row's cells are created and cleared afterwards. The workBook, sheet and running
 * rowIndex are inherited from Export.
 */
package com.torrotro.xlrelease.excel;

import com.google.common.base.Strings;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.PlanItem;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.TaskContainer;
import com.torrotro.xlrelease.domain.TaskGroup;
import com.torrotro.xlrelease.domain.status.FlagStatus;
import com.torrotro.xlrelease.planner.Planner;
import com.torrotro.xlrelease.planner.PlannerReleaseItem;
import com.torrotro.xlrelease.planner.PlannerReleaseTree;
import com.torrotro.xlrelease.service.UserInfoResolver;
import com.torrotro.xlrelease.variable.VariableHelper;

import java.awt.Color;
import java.util.Date;
import java.util.HashSet;

import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.PeriodType;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class ReleaseExcel extends Export {

    /**
     * Zero-based column indexes shared by the header row and every data row; the title, type and
     * status columns get no header text.
     */
    public static final int TITLE_COLUMN = 0;
    public static final int TASK_TYPE_COLUMN = 1;
    public static final int STATUS_COLUMN = 2;
    public static final int SCHEDULED_START_DATE_COLUMN = 3;
    public static final int DUE_DATE_COLUMN = 4;
    public static final int START_DATE_COLUMN = 5;
    public static final int END_DATE_COLUMN = 6;
    public static final int DURATION_COLUMN = 7;
    public static final int ASSIGNEE_COLUMN = 8;
    public static final int TEAM_COLUMN = 9;
    public static final int FLAG_COMMENT_COLUMN = 10;
    public static final int DELAYED_COLUMN = 11;
    public static final int FAILURE_COUNT_COLUMN = 12;
    private static final String SCHEDULED_START_DATE_HEADER = "Scheduled start date";
    private static final String DUE_DATE_HEADER = "Due date";
    private static final String START_DATE_HEADER = "Start date";
    private static final String END_DATE_HEADER = "End date";
    private static final String DURATION_HEADER = "Duration";
    private static final String ASSIGNEE_HEADER = "Assignee";
    private static final String TEAM_HEADER = "Team";
    private static final String FLAG_COMMENT_HEADER = "Status comment";
    private static final String DELAYED_HEADER = "Delayed";
    private static final String FAILURE_COUNT_HEADER = "Number of failure";
    private static final String DEFAULT_PHASE_COLOR = "#009CDB";

    /**
     * Prints a day-time period such as "1d 2h 30m"; with the builder's default zero handling,
     * zero-valued fields are left out along with their suffix and separator.
     */
    private static final PeriodFormatter periodFormatter = new PeriodFormatterBuilder()
            .appendDays()
            .appendSuffix("d")
            .appendSeparator(" ")
            .appendHours()
            .appendSuffix("h")
            .appendSeparator(" ")
            .appendMinutes()
            .appendSuffix("m")
            .appendSeparator(" ")
            .appendSeconds()
            .appendSuffix("s")
            .toFormatter();

    private Release release;
    private PlannerReleaseTree tree;
    private UserInfoResolver userInfoResolver;
    /**
     * Row-context flags read by getStyle: while set, new cell styles get the phase fill or a bold
     * font, so row builders set them before creating cells and clear them afterwards.
     */
    private boolean isPhaseRow = false;
    private boolean isReleaseRow = false;
    /**
     * phaseStyle holds the fill of the phase row being written; dateStyle is created in addContent
     * and supplies the date format to every date style, so getDateStyle must not run before
     * addContent.
     */
    private XSSFCellStyle phaseStyle;
    private XSSFCellStyle dateStyle;

    public ReleaseExcel(Release release, UserInfoResolver userInfoResolver) {
        this.release = release;
        this.userInfoResolver = userInfoResolver;
    }

    @Override
    protected void addContent() {
        // Created first because every later getDateStyle call copies this data format.
        dateStyle = workBook.createCellStyle();
        dateStyle.setDataFormat(
                workBook.createDataFormat().getFormat("dd-MM-yy hh:mm"));

        // The scheduled, due, start, end and duration values written below come from this planned
        // tree, not from the release itself, and they depend on the current time passed to
        // makePlan.
        tree = PlannerReleaseTree.apply(PlannerReleaseItem.transform(release));
        Planner.makePlan(tree, DateTime.now());

        addReleaseRow();
        // Each phase row is followed directly by its task rows; only the header row and release
        // row get a trailing empty row.
        for (PlannerReleaseItem phase : tree.root().getPhases()) {
            addPhaseRow(phase);
            for (PlannerReleaseItem task : phase.getAllTasks()) {
                addTaskRow(task);
            }
        }
    }

    @Override
    protected void setColumnsWidth() {
        sheet.setColumnWidth(TITLE_COLUMN, numberOfCharacter(30));
        sheet.setColumnWidth(TASK_TYPE_COLUMN, numberOfCharacter(15));
        sheet.setColumnWidth(STATUS_COLUMN, numberOfCharacter(15));
        sheet.setColumnWidth(SCHEDULED_START_DATE_COLUMN, numberOfCharacter(16));
        sheet.setColumnWidth(DUE_DATE_COLUMN, numberOfCharacter(15));
        sheet.setColumnWidth(START_DATE_COLUMN, numberOfCharacter(15));
        sheet.setColumnWidth(END_DATE_COLUMN, numberOfCharacter(15));
        sheet.setColumnWidth(DURATION_COLUMN, numberOfCharacter(15));
        sheet.setColumnWidth(ASSIGNEE_COLUMN, numberOfCharacter(15));
        sheet.setColumnWidth(TEAM_COLUMN, numberOfCharacter(15));
        sheet.setColumnWidth(FLAG_COMMENT_COLUMN, numberOfCharacter(20));
        sheet.setColumnWidth(DELAYED_COLUMN, numberOfCharacter(5));
        sheet.setColumnWidth(FAILURE_COUNT_COLUMN, numberOfCharacter(5));
    }

    @Override
    protected void addHeaderRow() {
        XSSFRow row = sheet.createRow(rowIndex++);
        CellUtil.createCell(row, SCHEDULED_START_DATE_COLUMN, SCHEDULED_START_DATE_HEADER);
        CellUtil.createCell(row, DUE_DATE_COLUMN, DUE_DATE_HEADER);
        CellUtil.createCell(row, START_DATE_COLUMN, START_DATE_HEADER);
        CellUtil.createCell(row, END_DATE_COLUMN, END_DATE_HEADER);
        CellUtil.createCell(row, DURATION_COLUMN, DURATION_HEADER);
        CellUtil.createCell(row, ASSIGNEE_COLUMN, ASSIGNEE_HEADER);
        CellUtil.createCell(row, TEAM_COLUMN, TEAM_HEADER);
        CellUtil.createCell(row, FLAG_COMMENT_COLUMN, FLAG_COMMENT_HEADER);
        CellUtil.createCell(row, DELAYED_COLUMN, DELAYED_HEADER);
        CellUtil.createCell(row, FAILURE_COUNT_COLUMN, FAILURE_COUNT_HEADER);
        // Leaves an empty row between the headers and the release row.
        sheet.createRow(rowIndex++);
    }

    private void addReleaseRow() {
        // Set before any cell so getStyle gives every cell in this row a bold font, and cleared
        // before the spacer row so that row stays plain; the release row has no type, assignee,
        // team, delayed or failure cells.
        isReleaseRow = true;
        XSSFRow row = sheet.createRow(rowIndex++);
        PlannerReleaseItem plannedRelease = tree.root();
        addTitleCell(release, row);
        CellUtil.createCell(row, STATUS_COLUMN, release.getStatus().toString(), getDefaultStyle());
        addScheduledStartDateCell(tree.root(), row);
        addDueDateCell(plannedRelease, row);
        addStartDateCell(plannedRelease, row);
        addEndDateCell(plannedRelease, row);
        addDurationCell(plannedRelease, row);
        addFlagCommentCell(release, row);
        isReleaseRow = false;
        sheet.createRow(rowIndex++);
    }

    private void addPhaseRow(PlannerReleaseItem plannedPhase) {
        // The flag is set and the phase fill built before any cell, because each cell gets its own
        // style and getStyle copies phaseStyle's fill into it so the cells show the same color as
        // the rest of the row.
        isPhaseRow = true;
        // The cast assumes every phase in the tree wraps a Phase; any other item throws
        // ClassCastException.
        Phase phase = (Phase) plannedPhase.getItem();

        XSSFRow row = sheet.createRow(rowIndex++);
        applyPhaseColorToRow(phase, row);
        addTitleCell(phase, row);
        CellUtil.createCell(row, STATUS_COLUMN, phase.getStatus().toString(), getDateStyle());
        addScheduledStartDateCell(plannedPhase, row);
        addDueDateCell(plannedPhase, row);
        addStartDateCell(plannedPhase, row);
        addEndDateCell(plannedPhase, row);
        addDurationCell(plannedPhase, row);
        isPhaseRow = false;
    }

    private void addTaskRow(PlannerReleaseItem plannedTask) {
        XSSFRow row = sheet.createRow(rowIndex++);
        // Same cast assumption as for phases: a non-Task item throws ClassCastException.
        Task task = (Task) plannedTask.getItem();
        addTitleCell(task, row);
        CellUtil.createCell(row, TASK_TYPE_COLUMN, getTaskType(task), getDateStyle());
        CellUtil.createCell(row, STATUS_COLUMN, task.getStatus().toString(), getDateStyle());
        addScheduledStartDateCell(plannedTask, row);
        addDueDateCell(plannedTask, row);
        addStartDateCell(plannedTask, row);
        addEndDateCell(plannedTask, row);
        addDurationCell(plannedTask, row);
        addAssigneeCell(task, row);
        addTeamCell(task, row);
        addFlagCommentCell(task, row);
        addDelayedCell(task, row);
        addFailureCountCell(task, row);
    }

    /**
     * Uses the phase color, or the default when none is set, brightened twice for a lighter fill;
     * Color.decode throws NumberFormatException for a string it cannot parse. A new style is built
     * per phase and left in phaseStyle for getStyle to copy.
     */
    private void applyPhaseColorToRow(Phase phase, XSSFRow row) {
        String phaseColor = phase.getColor();

        phaseStyle = workBook.createCellStyle();
        if (phaseColor == null) {
            phaseColor = DEFAULT_PHASE_COLOR;
        }
        Color color = Color.decode(phaseColor).brighter().brighter();
        phaseStyle.setFillForegroundColor(new XSSFColor(color));
        phaseStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        row.setRowStyle(phaseStyle);
    }

    /**
     * Chosen over the PlanItem overload whenever the argument's static type is Task, so only task
     * titles get group prefixes.
     */
    private void addTitleCell(Task task, XSSFRow row) {
        String title = task.getTitle();
        // Prefix the title with the titles of all enclosing task groups
        for (TaskContainer container = task.getContainer(); container instanceof TaskGroup;
                container = ((TaskGroup) container).getContainer()) {
            // Example: a task "Deploy" in group "Inner" inside group "Outer" becomes "Outer /
            // Inner / Deploy"; the walk stops at the first container that is not a TaskGroup.
            title = ((TaskGroup) container).getTitle() + " / " + title;
        }
        addTitleCell(title, row);
    }

    private void addTitleCell(PlanItem item, XSSFRow row) {
        addTitleCell(item.getTitle(), row);
    }

    private void addTitleCell(String title, XSSFRow row) {
        // Every title overload ends here, so all titles have the release's string variable values
        // substituted before being written.
        title = VariableHelper.replaceAll(title, release.getAllStringVariableValues(), new HashSet(), false);
        CellUtil.createCell(row, TITLE_COLUMN, title, getDefaultStyle());
    }

    /**
     * Each date helper writes a cell only when the planner produced a value, leaving the column
     * empty otherwise; the cell holds a real date shown through the date format.
     */
    private void addScheduledStartDateCell(PlannerReleaseItem item, XSSFRow row) {
        Date date = item.getScheduledStartDate();
        if (date != null) {
            XSSFCell scheduledStartDateCell = row.createCell(SCHEDULED_START_DATE_COLUMN);
            scheduledStartDateCell.setCellValue(date);
            scheduledStartDateCell.setCellStyle(getDateStyle());
        }
    }

    private void addDueDateCell(PlannerReleaseItem item, XSSFRow row) {
        Date date = item.getDueDate();
        if (date != null) {
            XSSFCell dueDateCell = row.createCell(DUE_DATE_COLUMN);
            dueDateCell.setCellValue(date);
            dueDateCell.setCellStyle(getDateStyle());
        }
    }

    private void addStartDateCell(PlannerReleaseItem item, XSSFRow row) {
        Date date = item.getStartDate();
        if (date != null) {
            XSSFCell startDateCell = row.createCell(START_DATE_COLUMN);
            startDateCell.setCellValue(date);
            startDateCell.setCellStyle(getDateStyle());
        }
    }

    private void addEndDateCell(PlannerReleaseItem item, XSSFRow row) {
        Date date = item.getEndDate();
        if (date != null) {
            XSSFCell endDateCell = row.createCell(END_DATE_COLUMN);
            endDateCell.setCellValue(date);
            endDateCell.setCellStyle(getDateStyle());
        }
    }

    private void addDurationCell(PlannerReleaseItem item, XSSFRow row) {
        Duration duration = item.getDuration();
        if (duration != null) {
            XSSFCell durationCell = row.createCell(DURATION_COLUMN);
            // A duration of 26.5 hours normalizes to 1 day 2 hours 30 minutes and prints "1d 2h
            // 30m"; normalizing to day-time folds hours over 24 into days, and milliseconds are
            // never printed.
            durationCell.setCellValue(periodFormatter.print(duration.toPeriod().normalizedStandard(PeriodType.dayTime())));
            durationCell.setCellStyle(getDefaultStyle());
        }
    }

    private void addAssigneeCell(Task task, XSSFRow row) {
        // The owner may contain variables, so it is substituted first and the result is then
        // resolved to a display name through userInfoResolver.
        String taskOwner = VariableHelper.replaceAll(task.getOwner(), release.getAllStringVariableValues(), new HashSet<String>(), false);
        CellUtil.createCell(row, ASSIGNEE_COLUMN, userInfoResolver.getFullNameOrUsernameOf(taskOwner), getDefaultStyle());
    }

    private void addTeamCell(Task task, XSSFRow row) {
        CellUtil.createCell(row, TEAM_COLUMN, task.getTeam(), getDefaultStyle());
    }

    private void addFlagCommentCell(PlanItem item, XSSFRow row) {
        // An OK flag writes no cell; attention-needed gets an orange background and at-risk a red
        // one, while any other status writes the comment with no background.
        if (item.getFlagStatus() == FlagStatus.OK) {
            return;
        }

        XSSFColor backgroundColor = null;
        if (item.getFlagStatus() == FlagStatus.ATTENTION_NEEDED) {
            backgroundColor = new XSSFColor(Color.ORANGE);
        } else if (item.getFlagStatus() == FlagStatus.AT_RISK) {
            backgroundColor = new XSSFColor(Color.RED);
        }
        CellUtil.createCell(row, FLAG_COMMENT_COLUMN, item.getFlagComment(), getStyle(false, backgroundColor));
    }

    private void addDelayedCell(Task task, XSSFRow row) {
        // "Yes" when the task has been delayed at least once, otherwise "No".
        CellUtil.createCell(row, DELAYED_COLUMN, task.getDelayedCount() > 0 ? "Yes" : "No", getDefaultStyle());
    }

    private void addFailureCountCell(Task task, XSSFRow row) {
        CellUtil.createCell(row, FAILURE_COUNT_COLUMN, String.valueOf(task.getFailuresCount()), getDefaultStyle());
    }

    private XSSFCellStyle getDefaultStyle() {
        return getStyle(false, null);
    }

    private XSSFCellStyle getDateStyle() {
        return getStyle(true, null);
    }

    /**
     * Creates a fresh style on each call. An explicit background wins over the phase fill, the
     * phase fill applies only while isPhaseRow is set, and the bold font only while isReleaseRow
     * is set; a date style copies its format from dateStyle.
     */
    private XSSFCellStyle getStyle(boolean isDate, XSSFColor backgroundColor) {
        XSSFCellStyle cellStyle = workBook.createCellStyle();
        if (isDate) {
            cellStyle.setDataFormat(dateStyle.getDataFormat());
        }
        if (backgroundColor != null) {
            cellStyle.setFillForegroundColor(backgroundColor);
            cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        } else if (isPhaseRow) {
            cellStyle.setFillForegroundColor(phaseStyle.getFillForegroundXSSFColor());
            cellStyle.setFillPattern(phaseStyle.getFillPattern());
        }
        if (isReleaseRow) {
            XSSFFont font = workBook.createFont();
            font.setBoldweight(Font.BOLDWEIGHT_BOLD);
            cellStyle.setFont(font);
        }
        return cellStyle;
    }

    private String getTaskType(Task task) {
        String typeLabel = task.getType().getDescriptor().getLabel();
        // Falls back to the type's name when the descriptor label is null or empty.
        return Strings.isNullOrEmpty(typeLabel)
                ? task.getType().getName()
                : typeLabel;
    }
}
