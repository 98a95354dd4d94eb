/*
 * Copies the warning, error and critical-phase thresholds out of ReportsSettings once and exposes
 * them read-only.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.configuration.ReportsSettings;

public class ReportsSettingsView {

    private Integer warningThreshold;
    private Integer errorThreshold;
    private Integer criticalPhaseThreshold;

    /**
     * Reads all three thresholds at construction, so later changes to the settings object are not
     * reflected; each value may be null because the type is boxed.
     */
    public ReportsSettingsView(ReportsSettings reportsSettings) {
        this.warningThreshold = reportsSettings.getWarningThreshold();
        this.errorThreshold = reportsSettings.getErrorThreshold();
        this.criticalPhaseThreshold = reportsSettings.getCriticalPhaseThreshold();
    }

    public Integer getWarningThreshold() {
        return warningThreshold;
    }

    public Integer getErrorThreshold() {
        return errorThreshold;
    }

    public Integer getCriticalPhaseThreshold() {
        return criticalPhaseThreshold;
    }

}
