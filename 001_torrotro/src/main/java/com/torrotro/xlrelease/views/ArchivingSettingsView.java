/*
 * Copies the release age for JCR deletion out of ArchivingSettings once, at construction, and
 * exposes it read-only. Later changes to the settings object are not seen here.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.configuration.ArchivingSettings;

public class ArchivingSettingsView {

    private Integer releaseAgeToDeleteFromJcr;

    public ArchivingSettingsView(ArchivingSettings archivingSettings) {
        this.releaseAgeToDeleteFromJcr = archivingSettings.getReleaseAgeToDeleteFromJcr();
    }

    public Integer getReleaseAgeToDeleteFromJcr() {
        return releaseAgeToDeleteFromJcr;
    }
}
