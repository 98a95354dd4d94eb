package com.torrotro.xlrelease.security;

/**
 * The permissions of the server. Loading the class defines them, so init() is called once at the
 * start, before the server runs.
 */
public class XLReleasePermissions {

    public static void init() {
        // Loading the class is the work: its permission constants are defined on load.
    }
}
