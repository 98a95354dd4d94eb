/*
 * Converts ISO 8601 text into a java.util.Date through Joda-Time's parser.
 */
package com.torrotro.xlrelease.utils;

import java.util.Date;

import org.joda.time.format.ISODateTimeFormat;

public final class DateUtils {

    private DateUtils() {
    }

    /**
     * Reads an ISO 8601 date, with or without time and offset, as date properties are read.
     */
    public static Date parseDate(String date) {
        // Text that doesn't match the format throws IllegalArgumentException, and text without an
        // offset is read in the default time zone.
        return ISODateTimeFormat.dateTimeParser().parseDateTime(date).toDate();
    }
}
