/*
 * Answers blackout queries for the release calendar: isInBlackout returns false for every date,
 * null included.
 */
package com.torrotro.xlrelease.service;

import java.util.Date;

import org.springframework.stereotype.Service;

/**
 * The release calendar's blackout periods. This server defines none (no item type or API holds a
 * blackout period), so no date is in a blackout.
 */
@Service
public class CalendarService {

    public boolean isInBlackout(Date date) {
        return false;
    }
}
