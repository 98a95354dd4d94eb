// Replacement for the licence library's service (not available). No licence key is read or made,
// so the installed licence is the dummy licence, unless a test hands one in.
package com.torrotro.license.service;

import com.torrotro.license.License;

import java.util.Collections;

public class LicenseService {
    private static final License DUMMY = new License(0, Collections.emptyMap());
    private static volatile License handedIn;

    public License getLicense() {
        return handedIn == null ? DUMMY : handedIn;
    }

    /**
     * Only a test calls this: from then on every LicenseService of the JVM answers the licence (null
     * goes back to the dummy licence).
     */
    public static void handInForTest(License license) {
        handedIn = license;
    }
}
