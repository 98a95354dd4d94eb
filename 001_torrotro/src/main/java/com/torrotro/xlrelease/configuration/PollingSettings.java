/*
 * Polling settings kept as one configuration item with a single optional interval in seconds. The
 * item type supplies a default of 5, but the Java field has no initializer, so the getter may
 * still return null.
 */
package com.torrotro.xlrelease.configuration;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.BaseConfiguration;

import static com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot.CONFIGURATION;

/**
 * Stored as a single non-versioned configuration item under Configuration/settings/PollingSettings.
 */
@Metadata(root = CONFIGURATION, versioned = false)
public class PollingSettings extends BaseConfiguration {

    /**
     * Boxed, so callers must check for null before unboxing.
     */
    @Property(required = false, defaultValue = "5", label = "Polling interval (seconds)")
    private Integer pollingInterval;

    public Integer getPollingInterval() {
        return pollingInterval;
    }
}
