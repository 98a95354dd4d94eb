// Replacement for the licence library (not available). It reads no key and makes none: a licence
// without properties is the dummy licence; a licence with properties is only made by a caller.
package com.torrotro.license;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import org.joda.time.LocalDate;

public class License {
    private final int licenseVersion;
    private final Map<LicenseProperty, String> values;

    public License(int licenseVersion, Map<LicenseProperty, String> values) {
        this.licenseVersion = licenseVersion;
        this.values = values.isEmpty() ? Collections.emptyMap() : new EnumMap<>(values);
    }

    public boolean isDummyLicense() {
        return values.isEmpty();
    }

    public int getLicenseVersion() {
        return licenseVersion;
    }

    public String getStringValue(LicenseProperty property) {
        return values.get(property);
    }

    /**
     * Dates are held as ISO dates (yyyy-MM-dd).
     */
    public LocalDate getLocalDateValue(LicenseProperty property) {
        String value = values.get(property);
        return value == null ? null : LocalDate.parse(value);
    }
}
