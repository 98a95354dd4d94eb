package com.torrotro.xlrelease.domain.blackout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The blackout periods known when a release runs, kept in its internal metadata under BLACKOUT();
 * a task to be delayed during blackouts waits for the end of the period it would start in.
 */
public class BlackoutMetadata {

    private final List<Date[]> periods = new ArrayList<>();

    public static String BLACKOUT() {
        return "blackout";
    }

    /** Adds the period from start (inclusive) to end (exclusive). */
    public void addPeriod(Date start, Date end) {
        periods.add(new Date[]{start, end});
    }

    /** The end of the blackout that holds the date, or null when the date is in none. */
    public Date getEndOfBlackout(Date date) {
        return periods.stream().filter(period -> !date.before(period[0]) && date.before(period[1]))
                .map(period -> period[1]).max(Date::compareTo).orElse(null);
    }
}
