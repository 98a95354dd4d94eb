package com.torrotro.xlrelease.security;

/**
 * The server's permissions, defined when the class loads; init() loads it once at the start,
 * before the server runs.
 */
public class XLReleasePermissions {

    public static void init() {
        // Loading the class is the work: its permission constants are defined on load.
    }
}
