// Replacement for the licence library's service (not available). No licence key is read or made,
// so the installed licence is always the dummy licence.
package com.torrotro.license.service;

import com.torrotro.license.License;

import java.util.Collections;

public class LicenseService {
    private final License license = new License(0, Collections.emptyMap());

    public License getLicense() {
        return license;
    }
}
