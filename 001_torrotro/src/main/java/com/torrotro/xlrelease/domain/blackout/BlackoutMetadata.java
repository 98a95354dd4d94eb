/*
 * Supplies one fixed metadata key through a static method, so every caller shares a single
 * spelling of it.
 */
package com.torrotro.xlrelease.domain.blackout;

/**
 * The name of the blackout periods in a release's internal metadata. This server holds no blackout
 * periods (see CalendarService), so no decorator puts any there.
 */
public class BlackoutMetadata {

    public static String BLACKOUT() {
        return "blackout";
    }
}
