/*
 * Holds the report thresholds as three optional Integer properties, each read through a plain
 * getter. None of them has a default or an initializer, so any of them can be null. Callers must
 * check for null before comparing or unboxing, since unboxing null throws.
 */
package com.torrotro.xlrelease.configuration;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.BaseConfiguration;

import static com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot.CONFIGURATION;

/**
 * The report thresholds, stored as a single non-versioned configuration item under
 * Configuration/reports/ReportsSettings; each may be unset.
 */
@Metadata(root = CONFIGURATION, versioned = false)
public class ReportsSettings extends BaseConfiguration {

    @Property(required = false, label = "Warning threshold")
    private Integer warningThreshold;

    @Property(required = false, label = "Error threshold")
    private Integer errorThreshold;

    @Property(required = false, label = "Critical phase threshold")
    private Integer criticalPhaseThreshold;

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
