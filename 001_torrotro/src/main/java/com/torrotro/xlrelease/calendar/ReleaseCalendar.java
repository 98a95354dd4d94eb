/*
 * Turns a release into iCalendar text. toString builds a planner tree from the release and plans
 * it from the current time, so every item gets a scheduled start and a due date. It then writes
 * one VEVENT for the release and one for each top-level phase. Each property passes through text()
 * to escape it and through line() to fold it and end it with CRLF, so no caller writes to the
 * builder directly.
 */
package com.torrotro.xlrelease.calendar;

import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.planner.Planner;
import com.torrotro.xlrelease.planner.PlannerReleaseItem;
import com.torrotro.xlrelease.planner.PlannerReleaseTree;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * A release as iCalendar text (RFC 5545): one event for the release and one for each of its
 * phases, over the dates that the Planner gives them (their own start and end once they have
 * them).
 */
public class ReleaseCalendar {
    /**
     * RFC 5545 ends every content line, including folded continuation lines, with CR LF rather
     * than a bare newline.
     */
    private static final String CRLF = "\r\n";

    private final Release release;

    public ReleaseCalendar(Release release) {
        this.release = release;
    }

    @Override
    public String toString() {
        StringBuilder ics = new StringBuilder();
        line(ics, "BEGIN:VCALENDAR");
        line(ics, "VERSION:2.0");
        line(ics, "PRODID:-//torrotro//xlrelease//EN");
        line(ics, "X-WR-CALNAME:" + text(release.getTitle()));
        PlannerReleaseTree tree = PlannerReleaseTree.apply(PlannerReleaseItem.transform(release));
        // Nothing is taken from this call's result. The events below read their dates from the
        // tree's items afterwards, so the plan must run before any event is written.
        Planner.makePlan(tree, DateTime.now());
        event(ics, tree.root(), release.getTitle());
        for (PlannerReleaseItem phase : tree.root().getPhases()) {
            event(ics, phase, release.getTitle() + " - " + phase.getItem().getTitle());
        }
        line(ics, "END:VCALENDAR");
        return ics.toString();
    }

    /**
     * Writes one VEVENT. Each event uses the item's id as UID, and a null id becomes an empty UID.
     * DESCRIPTION is left out when the item has no description.
     */
    private void event(StringBuilder ics, PlannerReleaseItem planned, String summary) {
        line(ics, "BEGIN:VEVENT");
        line(ics, "UID:" + text(planned.getItem().getId()));
        // The stamp is the moment of rendering, so two renderings of the same release differ in
        // this line.
        line(ics, "DTSTAMP:" + date(new Date()));
        line(ics, "DTSTART:" + date(planned.getScheduledStartDate()));
        line(ics, "DTEND:" + date(planned.getDueDate()));
        line(ics, "SUMMARY:" + text(summary));
        if (planned.getItem().getDescription() != null) {
            line(ics, "DESCRIPTION:" + text(planned.getItem().getDescription()));
        }
        line(ics, "END:VEVENT");
    }

    /**
     * Converts to UTC and writes the basic form with literal T and Z, for example
     * 20xx0102T030405Z. Joda treats a null instant as the current time.
     */
    private static String date(Date date) {
        return new DateTime(date, DateTimeZone.UTC).toString("yyyyMMdd'T'HHmmss'Z'");
    }

    private static String text(String value) {
        // The backslash is doubled first so the escapes added after it are not doubled again. For
        // example, "a;b,c" becomes "a\;b\,c". CR is dropped and LF becomes the two characters
        // backslash and n, so the value stays on one content line.
        return value == null ? "" : value.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\r", "").replace("\n", "\\n");
    }

    /** Lines longer than 75 characters are folded: continued on the next line after a space. */
    private static void line(StringBuilder ics, String line) {
        // The first physical line takes up to 75 characters. Each continuation takes 74 plus its
        // leading space, which is 75 again. A 160-character line splits into 75, 74 and 11.
        int end = Math.min(line.length(), 75);
        ics.append(line, 0, end).append(CRLF);
        for (int i = end; i < line.length(); i += 74) {
            ics.append(' ').append(line, i, Math.min(line.length(), i + 74)).append(CRLF);
        }
    }
}
